package com.cytanex.android.helpers;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.util.EncryptorTripleDes;
import com.cytanex.sip.Base64;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class PushAppHelper {

	public String pushAppServerHostname = "messages.example";

	/**
	 * Requests the messages of conversation {@code id} from the push server over TLS
	 * and stores the received files in the conversation directory.
	 */
	public void getMessages(String id, String metadata, String encCode) throws Exception {
		SSLSocket client = null;
		DataInputStream is = null;
		Socket clientSocket = null;
		try {
			KeyStore localTrustStore = KeyStore.getInstance("BKS");
			InputStream in = LifeCycleHelper.getInstance().getAppContext().getResources().openRawResource(getID("raw", "bbtelsbc_client"));
			try {
				localTrustStore.load(in, "KEYSTORE_PASSWORD".toCharArray() );
			}
			finally {
				in.close();
			}

			//connect to the SBC
			System.out.println("Trying to connect on " + pushAppServerHostname + " on port " + 5569);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(localTrustStore, "KEYSTORE_PASSWORD".toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(localTrustStore);
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
			SSLSocketFactory ssf = (SSLSocketFactory) SSLSocketFactory.getDefault();
			clientSocket = new Socket();
			clientSocket.setSoTimeout(10000);
			clientSocket.connect(new InetSocketAddress(pushAppServerHostname, 5569), 10000);
			client = (SSLSocket) ssf.createSocket(clientSocket, pushAppServerHostname, 5569, true);
			client.setTcpNoDelay(true);
			client.startHandshake();
			EncryptorTripleDes encryptorTripleDes = new EncryptorTripleDes();
			String vmid = PreferenceHelper.getInstance().getStringPreference("vmid", null);
			String cmd;
			System.out.println("getmessages " + PhoneHelper.getInstance().getDeviceId() + " " + vmid + " " + id + " " + metadata);
			if (UCaaSHelper.getInstance().isLoggedInUCaaS())
				cmd = "ucaascontext getmessages " + PhoneHelper.getInstance().getDeviceId() + " " + vmid + " " + UCaaSHelper.getInstance().getLocalPhoneNumberContext().getNumber() + " " + id + " " + metadata + " " + encCode;
			else
				cmd = "getmessages " + PhoneHelper.getInstance().getDeviceId() + " " + vmid + " " + id + " " + metadata + " " + encCode;
			String cmdEnc = Base64.encodeBytes(encryptorTripleDes.encrypt(cmd), false) + "\r\n";
			client.getOutputStream().write(cmdEnc.getBytes());
			client.getOutputStream().flush();
			client.setSoTimeout(10000);
			is = new DataInputStream(client.getInputStream());
			ByteBuffer returnMessage = ByteBuffer.allocate(10*1024*1024);
			int readBytes;
			byte[] recievedFile = new byte[1024*1024];
			byte lineSeparator = ("\n").getBytes()[0];
			boolean eom = false;
			boolean dataPresent = false;
			boolean igLine = false;
			byte[] pendingBuffer = null;
			// the header ends with an empty line; the bytes after it belong to the first file
			while (!eom && (readBytes = is.read(recievedFile)) != -1) {
				for (int i=0; i<readBytes; i++) {
					if (recievedFile[i] == lineSeparator) {
						if (!igLine) {
							igLine = true;
						} else {
							if (readBytes > i) {
								returnMessage.put(recievedFile, 0, i);
								if (readBytes > i+1) {
									int sz = readBytes - (i+1);
									pendingBuffer = new byte[sz];
									System.arraycopy(recievedFile,i+1,pendingBuffer,0,sz);
								}
								dataPresent = true;
							}
							eom = true;
							break;
						}
					} else {
						igLine = false;
					}
				}
				if (!eom) {
					returnMessage.put(recievedFile, 0, readBytes);
					dataPresent = true;
				}
			}
			String returnMessageStr = "";
			if (dataPresent) {
				returnMessageStr = new String(returnMessage.array(), "UTF-8").trim();
			}
			System.out.println("getMessages ret:\n" + returnMessageStr);
			// this could be a file transfer, dump each entry into a file
			if (eom) {
				String[] fileAttrs = returnMessageStr.split("\n");
				ArrayList<String> files = new ArrayList<>(Arrays.asList(fileAttrs));
				ArrayList<String> ok = new ArrayList<>();
				for (String fileInfo : files) {
					fileInfo = fileInfo.trim();
					if (!fileInfo.equals("")) {
						File crPath = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir() + File.separator + "conversation" + File.separator + id);
						boolean newDir = crPath.exists();
						if (!newDir)
							crPath.mkdirs();
						// each header line is "name|size"
						String[] fileAttr = fileInfo.split("\\|");
						String fileName = fileAttr[0];
						int size = Integer.valueOf(fileAttr[1]);
						File crPathFile = new File(crPath + File.separator + fileName + ".tmp" + generateRandomId());
						if (!isInsideDirectory(crPath, new File(crPath + File.separator + fileName)) || !isInsideDirectory(crPath, crPathFile)) {
							throw new IOException("Invalid file name: " + fileName);
						}
						FileOutputStream crPathFileOs = new FileOutputStream(crPathFile);
						boolean readMore = true;
						int fileReadTotalBytes = 0;
						boolean faultyFile = false;
						try {
							if (pendingBuffer != null) {
								if (size <= pendingBuffer.length) {
									crPathFileOs.write(pendingBuffer, 0, size);
									byte[] pendingBufferNew = new byte[pendingBuffer.length-size];
									System.arraycopy(pendingBuffer,size,pendingBufferNew,0,pendingBuffer.length-size);
									fileReadTotalBytes = size;
									readMore = false;
									pendingBuffer = pendingBufferNew;
								} else {
									crPathFileOs.write(pendingBuffer, 0, pendingBuffer.length);
									fileReadTotalBytes = pendingBuffer.length;
									pendingBuffer = null;
								}
							}
							if (readMore) {
								while ((readBytes = is.read(recievedFile)) != -1) {
									if ((fileReadTotalBytes+readBytes) <= size) {
										crPathFileOs.write(recievedFile, 0, readBytes);
										fileReadTotalBytes += readBytes;
									} else {
										// the read goes past this file; keep the rest for the next one
										int copiedSize = size - fileReadTotalBytes;
										if (fileReadTotalBytes < size) {
											crPathFileOs.write(recievedFile, 0, copiedSize);
										}
										int rem = readBytes-copiedSize;
										pendingBuffer = new byte[rem];
										System.arraycopy(recievedFile,copiedSize,pendingBuffer,0, rem);
										fileReadTotalBytes += copiedSize;
										break;
									}
								}
							}
						} finally {
							crPathFileOs.close();
						}
						if (fileReadTotalBytes != size) {
							System.out.println("Problem with " + fileName + " " + fileReadTotalBytes + " should be:" + size);
							faultyFile = true;
						}
						if (!faultyFile) {
							ok.add(fileName);
							File fileReal = new File(crPath + File.separator + fileName);
							if (fileReal.exists()) {
								try {
									File fileTmp = new File(crPath + File.separator + fileName + ".rename" + generateRandomId());
									fileReal.renameTo(fileTmp);
									fileTmp.delete();
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							crPathFile.renameTo(fileReal);
						}
					}
				}
				is.close();
				ArrayList<String> done = new ArrayList<>();
				for (String fileName : ok) {
					int dotIdx = fileName.lastIndexOf('.');
					if (dotIdx > 0) {
						fileName = fileName.substring(0, dotIdx);
					}
					if (!done.contains(fileName)) {
						done.add(fileName);
						try {
							ConversationHelper.getInstance().newMessage(id, fileName, false, false);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try { clientSocket.close(); } catch (Exception e) {}
			try { client.close(); } catch (Exception e) {}
			try { is.close(); } catch (Exception e) {}
		}
	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}

}
