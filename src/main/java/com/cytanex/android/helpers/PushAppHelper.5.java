package com.cytanex.android.helpers;
import android.content.res.Resources;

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
import java.util.Iterator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class PushAppHelper {

	public String pushAppServerHostname = "pushappdev.sbc.provider.example";

	public void getMessageFile(String folder, String filename, String pushCustomFilename)
			throws Exception {

		Socket socket = null;
		try {
			getInstance().setDevEnv();
			KeyStore tks = KeyStore.getInstance("BKS");
			Resources res = LifeCycleHelper.getInstance().getAppContext().getResources();
			InputStream is = res.openRawResource(getID("raw", "bbtelsbc_client"));
			try {
				tks.load(is, "KEYSTORE_PASSWORD".toCharArray());
			} catch (Throwable localThrowable3) {
				is.close();
				throw localThrowable3;
			}
			is.close();
			
			KeyManagerFactory kmf = KeyManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());

			kmf.init(tks, "KEYSTORE_PASSWORD".toCharArray());

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
					.getDefaultAlgorithm());

			tmf.init(tks);

			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

			SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			socket = new Socket();
			socket.setSoTimeout(10000);
			socket.connect(new InetSocketAddress(this.pushAppServerHostname, 5569), 10000);
			SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket,
					this.pushAppServerHostname, 5569, true);
			sslSocket.setTcpNoDelay(true);

			sslSocket.startHandshake();

			EncryptorTripleDes enc = new EncryptorTripleDes();
			String vmid = PreferenceHelper.getInstance().getStringPreference("vmid", null);

			System.out.println("getmessagefile " + PhoneHelper.getInstance().getDeviceId() + " "
					+ vmid + " " + folder + " " + filename);
			String cmd = null;
			if (!UCaaSHelper.getInstance().isLoggedInUCaaS()) {
				cmd = Base64.encodeBytes(enc.encrypt("getmessagefile " + PhoneHelper.getInstance().getDeviceId() + " "
						+ vmid + " " + folder + " " + filename), false) + "\r\n";
			} else {
				cmd = Base64.encodeBytes(enc.encrypt("ucaascontext getmessagefile " + PhoneHelper.getInstance().getDeviceId()
						+ " "
						+ vmid
						+ " "
						+ UCaaSHelper.getInstance().getLocalPhoneNumberContext().getNumber() + " "
						+ folder + " " + filename), false) + "\r\n";
			}

			sslSocket.getOutputStream().write(cmd.getBytes());
			sslSocket.getOutputStream().flush();
			sslSocket.setSoTimeout(10000);

			DataInputStream dataInputStream = new DataInputStream(sslSocket.getInputStream());
			ByteBuffer oneMegaByte = ByteBuffer.allocate(10485760);
			boolean readFileNow = false;
			byte[] buffer = new byte[1048576];
			byte[] newLineBytes = "\n".getBytes();
			int newLineAt = newLineBytes[0];
			boolean newLineFound = false;
			byte[] remainingBuff = null;
			boolean atLeastOneReadReceived = false;
			int bytesRead;
			// Read the header (one "name|size" line per file) up to the first empty line;
			// bytes after it already belong to the file contents.
			headerLoop: while ((bytesRead = dataInputStream.read(buffer)) != -1) {
				for (int j = 0; j < bytesRead; j++) {
					if (buffer[j] != newLineAt) {
						newLineFound = false;
					} else if (!newLineFound) {
						newLineFound = true;
					} else {
						oneMegaByte.put(buffer, 0, j);
						if (bytesRead > j + 1) {
							remainingBuff = new byte[bytesRead - j - 1];
							System.arraycopy(buffer, j + 1, remainingBuff, 0,
									bytesRead - j - 1);
						}
						atLeastOneReadReceived = true;
						readFileNow = true;
						break headerLoop;
					}
				}
				oneMegaByte.put(buffer, 0, bytesRead);
				atLeastOneReadReceived = true;
			}

			String json;
			if (atLeastOneReadReceived) {
				json = new String(oneMegaByte.array(), "UTF-8").trim();
			} else {
				json = "";
			}
			System.out.println("getMessages ret:\n" + json);
			if (!readFileNow) {
				dataInputStream.close();
				return;
			}

			ArrayList<String> ret = new ArrayList(Arrays.asList(json.split("\n")));
			ArrayList<String> fileNames = new ArrayList();
			Iterator<String> iterator = ret.iterator();
			while (iterator.hasNext()) {
				String line = iterator.next().trim();
				if (line.equals("")) {
					continue;
				}
				String filenameWithoutExtension = filename.substring(0, filename.indexOf("."));
				File filePath = new File(LifeCycleHelper.getInstance()
						.getAppContext().getFilesDir()
						+ File.separator
						+ "conversation"
						+ File.separator + folder + File.separator + filenameWithoutExtension + "_files");
				if (!filePath.exists()) {
					filePath.mkdirs();
				}
				String[] fileInfo = line.split("\\|");
				String filenameToCreate = fileInfo[0];
				int fileSize = Integer.valueOf(fileInfo[1]);
				File f = new File(filePath + File.separator + new File(filenameToCreate).getName()
						+ ".tmp" + generateRandomId());
				FileOutputStream fos = new FileOutputStream(f);
				int bytesUsed;
				try {
					boolean readMore;
					// Start with the bytes already received after the header or the previous file.
					if (remainingBuff != null) {
						if (fileSize <= remainingBuff.length) {
							fos.write(remainingBuff, 0, fileSize);

							byte[] newRemBuff = new byte[remainingBuff.length - fileSize];
							System.arraycopy(remainingBuff, fileSize, newRemBuff, 0,
									remainingBuff.length - fileSize);
							remainingBuff = newRemBuff;
							bytesUsed = fileSize;
							readMore = false;
						} else {
							fos.write(remainingBuff, 0, remainingBuff.length);
							bytesUsed = remainingBuff.length;
							remainingBuff = null;
							readMore = true;
						}
					} else {
						bytesUsed = 0;
						readMore = true;
					}
					if (readMore) {
						while ((bytesRead = dataInputStream.read(buffer)) != -1) {
							int bytesUsed2 = bytesUsed + bytesRead;
							if (bytesUsed2 > fileSize) {
								if (bytesUsed < fileSize) {
									fos.write(buffer, 0, fileSize - bytesUsed);
								}
								int fileNeeded = fileSize - bytesUsed;
								int remainingBytes = bytesRead - fileNeeded;
								remainingBuff = new byte[remainingBytes];
								System.arraycopy(buffer, bytesRead - remainingBytes,
										remainingBuff, 0, remainingBytes);
								bytesUsed += fileNeeded;
								break;
							}
							fos.write(buffer, 0, bytesRead);
							bytesUsed = bytesUsed2;
						}
					}
				} finally {
					fos.close();
				}
				if (bytesUsed != fileSize) {
					System.out.println("Problem with " + filenameToCreate + " "
							+ bytesUsed + " should be:" + fileSize);
					continue;
				}
				final File newFile = new File(filePath + File.separator
						+ (pushCustomFilename != null ? pushCustomFilename : filenameToCreate));
				if (!isInsideFolder(filePath, newFile)) {
					System.out.println("Problem with " + filenameToCreate
							+ " outside of " + filePath);
					f.delete();
					continue;
				}
				fileNames.add(filenameToCreate);
				if (newFile.exists()) {
					try {
						File fileOld = new File(filePath + File.separator
								+ filenameToCreate + ".rename"
								+ generateRandomId());
						newFile.renameTo(fileOld);

						fileOld.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				f.renameTo(newFile);
			}
			dataInputStream.close();

			// One message per file name without extension.
			ArrayList<String> fileNamesToShow = new ArrayList();
			Iterator<String> localIterator2 = fileNames.iterator();
			while (localIterator2.hasNext()) {
				final String nfo = localIterator2.next();
				final int i = nfo.lastIndexOf('.');
				String nfo2 = nfo;
				if (i > 0) {
					nfo2 = nfo.substring(0, i);
				}
				if (fileNamesToShow.contains(nfo2)) {
					continue;
				}
				fileNamesToShow.add(nfo2);
				try {
					ConversationHelper.getInstance().newMessage(
							folder, nfo2, true, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Throwable localThrowable11) {
			throw rethrow$(localThrowable11);
		} finally {
			try {
				socket.close();
			} catch (Exception localException) {
			}
		}
	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base + File.separator);
	}

}
