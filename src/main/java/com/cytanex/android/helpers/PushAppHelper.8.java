package com.cytanex.android.helpers;

import android.util.Log;
import com.cytanex.android.util.EncryptorTripleDes;
import com.cytanex.sip.Base64;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class PushAppHelper {

	public String pushAppServerHostname = "push.server.example";

	public  int getPrevMessages(String conversationID, String userID, String nbMessages) throws Exception {
		KeyStore keyStore;
		SSLSocketFactory sf;	
		SSLSocket sslSocket;
		Socket socket = null;

		try {
			InputStream inputStream;

			try {
				keyStore = KeyStore.getInstance("BKS");
				inputStream = LifeCycleHelper.getInstance().getAppContext().getResources().openRawResource(getID("raw", "bbtelsbc_client") );


				// Load keyStore key
				try {
					keyStore.load(inputStream, "KEYSTORE_PASSWORD".toCharArray());
				} 
				finally {
					inputStream.close();
				}

				System.out.println("Trying to connect on "+pushAppServerHostname+" on port 5569");

				String algorithm = KeyManagerFactory.getDefaultAlgorithm();
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
				kmf.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());

				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(keyStore);

				// Create an SSL context used to generate an SSLSocketFactory
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

				// Create the socket factory
				sf = (SSLSocketFactory)SSLSocketFactory.getDefault();

				socket = new Socket();

				socket.setSoTimeout(10000);        
				// Create the secure socket from the socket factory
				socket.connect( new InetSocketAddress(pushAppServerHostname, 5569), 10000 );
				sslSocket = (SSLSocket) sf.createSocket(socket,pushAppServerHostname, 5569, true);
				sslSocket.setTcpNoDelay(true);
				sslSocket.startHandshake();

				EncryptorTripleDes encryptor = new EncryptorTripleDes();
				String vmid = PreferenceHelper.getInstance().getStringPreference("vmid", null);


				String message = "getPrevMessages "+
						com.cytanex.android.helpers.PhoneHelper.getInstance().getDeviceId()+
						" "+vmid+
						" "+conversationID+
						" "+userID+
						" "+nbMessages;
				System.out.println(message);
				String jsonmsg = Base64.encodeBytes(encryptor.encrypt(message), false) + "\r\n";

				byte[] out = jsonmsg.getBytes();

				sslSocket.getOutputStream().write(out);		
				sslSocket.getOutputStream().flush();
				sslSocket.setSoTimeout(10000);

				DataInputStream is = new DataInputStream( sslSocket.getInputStream());
				ByteBuffer byteBuffer = ByteBuffer.allocate(1024 * 1024 * 10); // lire dans un ByteBuffer de 10 mo
				byte[] buf = new byte[1024 * 1024]; //tableau temporaire de 1mo

				int nRead;
				boolean hasData = false;
				boolean module_end=false;
				byte[] rest = null;
				byte boundary[] = "\n".getBytes();
				boolean preBound = false;

				// the message list ends with an empty line, the file data follows it
				while (!module_end){
					nRead = is.read(buf);//  remplissage du tableau depuis le is. 

					if (nRead ==-1) break;
					for (int j = 0; j < nRead; j++){
						if(buf[j]==boundary[0]){
							if(preBound){
								module_end = true;
								if(nRead > j){
									byteBuffer.put(buf, 0, j); //write in byteBuffer
									if (nRead > j + 1) {
										rest = new byte[nRead - j - 1];
										System.arraycopy(buf, j+1, rest, 0, nRead - j - 1);
									}
									hasData = true;
								}
								break;
							}
							preBound = true;
						}
						else{
							preBound = false;
						}
					}
					//ecriture dans byteBuffer
					if(!module_end){
						byteBuffer.put(buf, 0, nRead); //write in byteBuffer
						hasData = true;
					}
				}

				String currentLine = "";
				if (hasData) {
					currentLine = new String(byteBuffer.array(), "UTF-8").trim();
				}

				System.out.println("getMessages ret:\n" + currentLine);

				if (!module_end) {
					is.close();
					return 0;
				}

				// traitement
				ArrayList<String> messages = new ArrayList<String>(Arrays.asList(currentLine.split("\n")));
				ArrayList<String> newFiles = new ArrayList<String>();

				for (String msgLine:messages){
					msgLine = msgLine.trim();
					if (msgLine.equals("")) continue;

					File convFolder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir()+File.separator+"conversation" + File.separator + conversationID);
					if (!convFolder.exists()){
						convFolder.mkdirs();
					}
					String[] msgInfos = msgLine.split("\\|");
					String msgName = msgInfos[0];
					int fileLength = Integer.valueOf(msgInfos[1]);
					int dataReceived = 0; int tempReadLength = 1;

					int randomID = generateRandomId();
					File tmpWriterFile = new File(convFolder + File.separator + msgName + ".tmp" + (randomID));
					File targetFile = new File(convFolder + File.separator + msgName);
					if (!isInsideFolder(convFolder, tmpWriterFile) || !isInsideFolder(convFolder, targetFile)) {
						System.out.println("Invalid message name " + msgName);
						break;
					}

					FileOutputStream fWriter = new FileOutputStream(tmpWriterFile);

					try {
						if (rest != null){
							if(fileLength <= rest.length){ //whole file already read
								fWriter.write(rest, 0, fileLength); 
								byte[] newRest = new byte[rest.length-fileLength];
								System.arraycopy(rest, fileLength, newRest, 0, rest.length - fileLength);
								rest = newRest;
								tempReadLength = 0;
								dataReceived += fileLength;
							} else {
								fWriter.write(rest, 0, rest.length); //file continues in the stream
								dataReceived += rest.length;
								rest = null;
							}
						}

						if (tempReadLength!=0){
							while((tempReadLength=is.read(buf))!=-1){
								if(dataReceived+tempReadLength>fileLength){

									if (dataReceived < fileLength) {
										fWriter.write(buf, 0, fileLength-dataReceived);
									}

									int currentDataLen = fileLength-dataReceived;
									int leftDataLen = tempReadLength-currentDataLen;

									rest = new byte[leftDataLen];
									System.arraycopy(buf, tempReadLength-leftDataLen, rest, 0, leftDataLen);
									dataReceived += currentDataLen;

									break;
								}
								fWriter.write(buf,0, tempReadLength);
								dataReceived += tempReadLength;
							}
						}
					} finally {
						fWriter.close();
					}

					if(dataReceived!=fileLength){
						System.out.println("Problem with "+ msgName + " "+dataReceived+" should be:"+fileLength);
						continue;
					}	

					newFiles.add(msgName);

					File mainFile = new File(convFolder + File.separator + msgName);//display file is without .tmp
					if (mainFile.exists()) {
						try {
							File rename = new File(convFolder + File.separator + msgName + ".rename"+generateRandomId());
							mainFile.renameTo(rename); //move file
							rename.delete();//delete unused file
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
					tmpWriterFile.renameTo(mainFile);
				}

				is.close();

				ArrayList<String> tmpFiles = new ArrayList<String>();
				int count =0;
				for(String file:newFiles){
					int index =file.lastIndexOf('.'); 
					if(index > 0) file = file.substring(0, index);
					if(tmpFiles.contains(file)) continue;

					tmpFiles.add(file);
					try{
						ConversationHelper.getInstance().newMessage(conversationID, file, false, true);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				count = tmpFiles.size();

				// fin traitement

				try {
					socket.close();
				} catch (Exception e2) {
				}

				return count;

			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			try {
				socket.close();
			} catch (Exception e2) {
			}
		}
		return 0;
	}
	
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	private int generateRandomId() {
		int randomId = -1;
		while(randomId == -1){
			randomId	= new Random().nextInt(100000);
		}
		return randomId;
	}

	public void uploadNewFile(String msg, String filePath){
		KeyStore keyStore;
		InputStream inputStream;
		SSLSocketFactory sf;	
		SSLSocket sslSocket = null;
		BufferedReader reader = null;
		Socket socket = null;
		DataInputStream is = null;
		OutputStream os = null;

		try {
			keyStore = KeyStore.getInstance("BKS");
			inputStream = LifeCycleHelper.getInstance().getAppContext().getResources().openRawResource(getID("raw", "bbtelsbc_client") );

			// Load keyStore key
			try {
				keyStore.load(inputStream, "KEYSTORE_PASSWORD".toCharArray());
			} finally {
				inputStream.close();
			}

			String algorithm = KeyManagerFactory.getDefaultAlgorithm();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
			kmf.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);

			// Create an SSL context used to generate an SSLSocketFactory
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

			// Create the socket factory
			sf = (SSLSocketFactory)SSLSocketFactory.getDefault();

			// Create the socket
			socket = new Socket();

	        socket.setSoTimeout(10000);        
	        // Create the secure socket from the socket factory
	        socket.connect( new InetSocketAddress(pushAppServerHostname, 5569), 10000 );
			sslSocket = (SSLSocket) sf.createSocket(socket,
							pushAppServerHostname, 5569, true);
			sslSocket.setTcpNoDelay(true);
			sslSocket.startHandshake();

			EncryptorTripleDes encryptor = new EncryptorTripleDes();
			
			String jsonmsg = Base64.encodeBytes(encryptor.encrypt(msg), false) + "\r\n";

			byte[] mByteArray = jsonmsg.getBytes();
			String mString = new String(mByteArray, "UTF-8");

			sslSocket.getOutputStream().write(mByteArray);		
			sslSocket.getOutputStream().flush();

			is = new DataInputStream( sslSocket.getInputStream());
			String ret = "";
			boolean isOK = true;
			reader = new BufferedReader(new InputStreamReader(is));
			String currentLine = reader.readLine();

			if (!currentLine.startsWith("OK")) {
				isOK = false;
				ret += currentLine + "\n";
			} 

			if (!isOK) {
                if (reader != null) reader.close();
				throw new Exception(ret);
			}

			Log.d("PushAppHelper","send File toServer: "+msg);

			try {
                os = sslSocket.getOutputStream();	
	            ArrayList<File> filesToSend = new ArrayList<File>();
	            File rootFile = new File(filePath);
	            filesToSend.add(rootFile);
	            
	            //send file
	            for(File f:filesToSend){
	                RandomAccessFile aFile = new RandomAccessFile(f, "r");
	                FileChannel inChannel = aFile.getChannel();
	                ByteBuffer buf = ByteBuffer.allocate(1024);
	                int bytesRead = inChannel.read(buf);
	                while (bytesRead > 0) {
	                	os.write(buf.array(), 0, buf.position());
	                	buf.clear();
	                	bytesRead = inChannel.read(buf);
	                }
	                inChannel.close();
	                aFile.close();
	            }
	            os.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
	            if (is != null) is.close();
	        } catch (Exception e) {}
	        try {
	            if (reader != null) reader.close();
	        } catch (Exception e) {}
			try {
	            if (socket != null) socket.close();
	        } catch (Exception e) {}
			try {
	            if (sslSocket != null) sslSocket.close();
	        } catch (Exception e) {}
			try {
	            if (os != null) os.close();
	        } catch (Exception e) {}
		}
	}
}
