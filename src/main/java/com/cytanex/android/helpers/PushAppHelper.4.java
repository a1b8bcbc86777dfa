package com.cytanex.android.helpers;
import android.util.Log;

import com.cytanex.android.softphone.chat.ChatMessage;
import com.cytanex.android.softphone.chat.IChatDialogActivity;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.util.EncryptorTripleDes;
import com.cytanex.sip.Base64;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class PushAppHelper {
	
	public String pushAppServerHostname = "pushappdev.sbc.example";


	public boolean uploadNewMsgThenDelete(String boxNr, String voicemailid, String path) {
        String vmid = PreferenceHelper.getInstance().getStringPreference("vmid", null);
		if (vmid == null) return true;
		
        SSLSocket clientSocketSSL_Send = null;

        DataInputStream inputBuffStream = null;
        OutputStream out = null;
        BufferedReader inbuf = null;
    	Socket socketNative = null;
        try {
        	SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
            socketNative =  new Socket();
            socketNative.setSoTimeout(10000);
            socketNative.connect(new InetSocketAddress(pushAppServerHostname, 5569), 10000);
            clientSocketSSL_Send = (SSLSocket) sf.createSocket(socketNative, pushAppServerHostname, 5569, true);        
            clientSocketSSL_Send.setTcpNoDelay(true);
            clientSocketSSL_Send.startHandshake();

            EncryptorTripleDes aesc = new EncryptorTripleDes();
            
            String clientString = null;
            if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
            	clientString = "ucaascontext leavemessagePhoneNumber "+PhoneHelper.getInstance().getDeviceId()+" "+vmid+" "+ SIPHelper.getInstance().getCallContextNumber(LifeCycleHelper.getInstance().getLatestInCallLineActivated()) +" "+ boxNr;
            } else {
                clientString = "leavemessagePhoneNumber "+PhoneHelper.getInstance().getDeviceId()+" "+vmid+" "+ boxNr;
            }
			String clientStringEnc = Base64.encodeBytes( aesc.encrypt(clientString), false);
			clientStringEnc += "\r\n";
			byte[] cbuf = (clientStringEnc).getBytes();
			String dua = new String(cbuf, "UTF-8");
			clientSocketSSL_Send.getOutputStream().write(cbuf);			
			clientSocketSSL_Send.getOutputStream().flush(); 

			inputBuffStream = new DataInputStream(clientSocketSSL_Send.getInputStream());
			inbuf = new BufferedReader(new InputStreamReader(inputBuffStream));
			String line = "";
			// lines received before "OK" are collected as the error text
			String response = "";
			boolean okReceived = false;
			for (line = inbuf.readLine(); line != null; line = inbuf.readLine()) {
				if (line.startsWith("OK")) {
					okReceived = true;
					break;
				}
				response += line + "\n";
			}
			if (okReceived) {
				System.out.println("sendVoicemail toBox:" + boxNr);
				try {
					ArrayList<String> AllowedExtsList = new ArrayList<String>();
					
					 File destinationFolder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), path);	
					 File[] fileList = destinationFolder.listFiles();
					 if (fileList != null) {
						 out = clientSocketSSL_Send.getOutputStream();
						 boolean hasFiles = false;
						 ArrayList<File> filesToBeDeleted = new ArrayList<File>();
						 // announce one file per extension as "name|length", then a blank line, then the contents
						 for (int i = 0; i < fileList.length; i++) {
						    	if (fileList[i].isFile() && fileList[i].getName().contains(voicemailid)) {
						    		System.out.println("File " + fileList[i].getName() +"|"+ fileList[i].length());
						    		String ext = null;
						    		if (fileList[i].getName().contains(".")) {
						    			ext = fileList[i].getName().substring(fileList[i].getName().lastIndexOf(".")).toLowerCase();
						    		}
						    		if ((ext != null) && (!AllowedExtsList.contains(ext)) &&
						    				(!"|.log|.email|.ulaw|".contains(ext))) {
						    			AllowedExtsList.add(ext);
						    			String fileLength = fileList[i].getName() +"|"+ fileList[i].length();
						    			out.write((fileLength + "\n").getBytes("UTF-8"));
						    			filesToBeDeleted.add(fileList[i]);
						    			hasFiles = true;
						    		}				    		
						    	}
						    }
						 if (hasFiles) {
							 out.write(("\n").getBytes("UTF-8"));
							 for(File f1 : filesToBeDeleted) {
								 int numread;
								 RandomAccessFile aFile = new RandomAccessFile(f1, "r");
								 FileChannel inChannel = aFile.getChannel();
								    
							 ByteBuffer buffer = ByteBuffer.allocate(1024);
						    	    while(inChannel.read(buffer) > 0) {
						    	    	numread = buffer.position();
						    	        out.write(buffer.array(), 0, numread);
						    	    	buffer.clear(); 
						    	    }
							 
							    inChannel.close();
							    aFile.close();
						        f1.deleteOnExit();
							 }
							 out.flush();
							 out.close();
						 } else {
						        System.out.println("File not found.");
						 }
					 } else {
						 System.out.println("File not found");
					 }
				 
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			} else {
				throw new Exception(response);
			}
        } catch (Exception e) {
			setChatMessageVMerror(voicemailid, (e.getMessage() != null) ? e.getMessage() : e.toString(), path);
			e.printStackTrace();
        } finally {
        	try {
        		socketNative.close();
        	} catch (Exception e) {}
            try {
    			clientSocketSSL_Send.close();
    		} catch (Exception e) {}
    		try {
    			inputBuffStream.close();
    		} catch (Exception e) {}
    		try {
				inbuf.close();
			} catch (Exception e) {}
    		try {
				out.close();
			} catch (Exception e) {}
        }
        return false;
    }
	
	
	SSLSocket clientSocketSSL;
	IChatDialogActivity _chatDialogActivity;
	Thread thReceiveWords;
	boolean isMicrophoneMute;
	public void v2tStreamingStop() {
		thReceiveWords = null;
		try {
			clientSocketSSL.close();
		} catch (Exception e) {}
		clientSocketSSL = null;

		PhoneHelper.getInstance().getAudioManager().setMicrophoneMute(isMicrophoneMute);
	}
	
	public SSLSocket v2tStreaming(IChatDialogActivity chatDialogActivity, PushAppHelper.V2TLang lang) {
		
        SSLSocket clientSocketSSL_Send = null;
        isMicrophoneMute=PhoneHelper.getInstance().getAudioManager().isMicrophoneMute();
        PhoneHelper.getInstance().getAudioManager().setMicrophoneMute(false);
        
        String vmid = PreferenceHelper.getInstance().getStringPreference("vmid", null);
        if (vmid != null)
        try {

            char[] keyStorePassphrase = "KEYSTORE_PASSWORD".toCharArray();
            KeyStore trustStore = KeyStore.getInstance("BKS");
            InputStream is = LifeCycleHelper.getInstance().getAppContext().getResources().openRawResource(getID("raw", "bbtelsbc_client"));
            try {
                trustStore.load(is, keyStorePassphrase);
            } finally {
                is.close();
            }
            TrustManagerFactory trustFactory = null;
            KeyManagerFactory keyFactory = null;
                            
            keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyFactory.init(trustStore, keyStorePassphrase);
            trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustFactory.init(trustStore);
    
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(keyFactory.getKeyManagers(), trustFactory.getTrustManagers(), new java.security.SecureRandom());
                
            // the socket is created from the default factory, not from ctx
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            Socket socketNative = new Socket();
            socketNative.setSoTimeout(3000);
            socketNative.connect(new InetSocketAddress(pushAppServerHostname, 5569), 10000);
            clientSocketSSL_Send = (SSLSocket) factory.createSocket(socketNative, pushAppServerHostname, 5569, true);
            clientSocketSSL = clientSocketSSL_Send;
            clientSocketSSL_Send.setTcpNoDelay(true);
            clientSocketSSL_Send.startHandshake();

            EncryptorTripleDes aesc = new EncryptorTripleDes();
            String clientString = "v2tStreaming "+PhoneHelper.getInstance().getDeviceId()+" "+vmid+" "+ lang._langValue;
            String clientStringEnc = Base64.encodeBytes( aesc.encrypt(clientString), false);
    		clientStringEnc += "\r\n";
    		byte[] cbuf = (clientStringEnc).getBytes();
    		clientSocketSSL_Send.getOutputStream().write(cbuf);			
    		clientSocketSSL_Send.getOutputStream().flush();
    			
    		DataInputStream inputBuffStream = new DataInputStream(clientSocketSSL_Send.getInputStream());
    		BufferedReader inbuf = new BufferedReader(new InputStreamReader(inputBuffStream));
    		String line = "";
    			    			
    		line = inbuf.readLine();
    		Log.v("PushAppHelper", "Result: "+line);
			if (line.startsWith("OK")) {
				_chatDialogActivity = chatDialogActivity;
				thReceiveWords = new Thread(new Runnable() {
					@Override
					public void run() {
						Log.v("PushAppHelper", "ReceiveWords on");
					  try {
				    		DataInputStream inputBuffStream = new DataInputStream(clientSocketSSL.getInputStream());
				    		BufferedReader inbuf = new BufferedReader(new InputStreamReader(inputBuffStream));
				    			
				    		String sentence = null;
			                while (thReceiveWords == Thread.currentThread()) {
			            			String strReceived = inbuf.readLine();
			            			if (strReceived == null) {
			            				Log.v("PushAppHelper", "ReceiveWords null STR");
			            				continue;
			            			}
			            			if (strReceived.equals("")) {
			            				Log.v("PushAppHelper", "ReceiveWords empty STR");
			            				continue;
			            			}
			            			
			            			if (sentence != null) {
			            				if (strReceived.contains("is_final")) {
				            				_chatDialogActivity.v2tStreamingReceiveTextFinal(sentence);
				            				sentence = null;
				            			} else { 
				            				if (strReceived.contains("stability:")) {
					            				try {
					            					Double f = Double.valueOf(strReceived.split(":")[1].trim());
					            					if (f > 0.7) {
					            						_chatDialogActivity.v2tStreamingReceiveText(sentence);
					            						sentence = null;
					            					}
					            				} catch (Exception e) {
					            					e.printStackTrace();
					            				}
				            				} 
				            				else if (strReceived.contains("transcript:")) {
					            				sentence = strReceived.split("\"")[1];
					            			} 
					            		}
			            			} else {
			            				if (strReceived.contains("transcript:")) {
				            				sentence = strReceived.split("\"")[1];
				            			} 
			            			}
			            			Log.v("PushAppHelper", "ReceiveWords: "+strReceived);
			            	}
				    	} catch (Exception e) {
				    		Log.v("PushAppHelper", "ReceiveWords: Exception");
				    	}
		            }
				}); 
		         thReceiveWords.start();
			} else {
				System.out.println("Failed v2tStreaming");
				throw new Exception("V2T does not received OK.");
			}
        } catch (Exception e) {
        	thReceiveWords = null;
        	try {
    			clientSocketSSL.close();
    		} catch (Exception e1) {}
    		clientSocketSSL = null;
	    	e.printStackTrace();
        }
		return clientSocketSSL;
	}
	
	
	public void clearChatMessageVMerror(String tsFilename) {
        String baseFilename = tsFilename + ".vm";
        Properties propertiesData = new Properties();
        
        File destinationFolder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation");	
        
        try {
            FileInputStream fileIn = new FileInputStream(destinationFolder + File.separator + baseFilename);
            propertiesData.load(new InputStreamReader(fileIn, Charset.forName("UTF-8")));
            fileIn.close();
        } catch (Exception e1) {}
        try {
            FileOutputStream fileOut = new FileOutputStream(destinationFolder + File.separator + baseFilename);
            propertiesData.remove("senderror");
            propertiesData.store(new OutputStreamWriter(fileOut, "UTF-8"), "");
            fileOut.close();
        } catch (Exception e) {
			e.printStackTrace();
		}
        
        ChatMessage _chatMessage = ConversationHelper.getInstance().getChatMessageFrombaseFilename(tsFilename);
        if (_chatMessage != null) _chatMessage.senderror = null;
	}
    
    public void setChatMessageVMerror(String tsFilename, String error, String path) {
    	System.out.println("okReceived error "+error);
        String baseFilename = tsFilename + ".vm";
        Properties propertiesData = new Properties();
        
        File destinationFolder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), path);	
        
        try {
            FileInputStream fileIn = new FileInputStream(destinationFolder + File.separator + baseFilename);
            propertiesData.load(new InputStreamReader(fileIn, Charset.forName("UTF-8")));
            fileIn.close();
        } catch (Exception e1) {}
        try {
            FileOutputStream fileOut = new FileOutputStream(destinationFolder + File.separator + baseFilename);
            propertiesData.setProperty("senderror", error);
            propertiesData.store(new OutputStreamWriter(fileOut, "UTF-8"), "");
            fileOut.close();
        } catch (Exception e) {
			e.printStackTrace();
		}
        
        ChatMessage _chatMessage = ConversationHelper.getInstance().getChatMessageFrombaseFilename(tsFilename);
        if (_chatMessage != null) _chatMessage.senderror = error;
    }

}
