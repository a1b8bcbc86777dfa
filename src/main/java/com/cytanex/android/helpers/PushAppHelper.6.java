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
import java.util.Iterator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class PushAppHelper {
	
	public String pushAppServerHostname = "relay.example";
	
    /**
     * retrieves a message file from the push server
     * 
     */
    public void getMessageFile(final String number, final String filename) throws Exception {
        
        Socket socket = null;
        try {
            char[] keyStorePass = "KEYSTORE_PASSWORD".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("BKS");
            int key = getID("raw","bbtelsbc_client");
            InputStream keyStoreStream = LifeCycleHelper.getInstance().getAppContext().getResources().openRawResource(key);
            try {
                keyStore.load(keyStoreStream, keyStorePass);
            } finally {
                keyStoreStream.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, keyStorePass);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            
            socket = new Socket();
            socket.setSoTimeout(10 * 1000);
            socket.connect(new InetSocketAddress(pushAppServerHostname, 5569), 10 * 1000);
            
            SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, pushAppServerHostname, 5569, true);
            sslSocket.setTcpNoDelay(true);
            sslSocket.startHandshake();
            
            EncryptorTripleDes des = new EncryptorTripleDes();
            String vmid = PreferenceHelper.getInstance().getStringPreference("vmid", null);
            System.out.println("getmessagefile " + PhoneHelper.getInstance().getDeviceId() + " " + vmid + " " + number + " " + filename);
            byte transData[];
            
            if( !UCaaSHelper.getInstance().isLoggedInUCaaS() )
            		transData = (Base64.encodeBytes(des.encrypt("getmessagefile " + PhoneHelper.getInstance().getDeviceId() + " " + vmid + " " + number + " " + filename), false) + "\r\n").getBytes(); 
            else
            		transData = (Base64.encodeBytes(des.encrypt("ucaascontext getmessagefile " + PhoneHelper.getInstance().getDeviceId() + " " + vmid + " " + UCaaSHelper.getInstance().getLocalPhoneNumberContext().getNumber() + " " + number + " " + filename), false) + "\r\n").getBytes();
        		
            //send the "getmessagefile" request
            sslSocket.getOutputStream().write(transData);
            sslSocket.getOutputStream().flush();
            
            //wait for the response
            sslSocket.setSoTimeout(10 * 1000);
            
            int thisRead = 0;
            DataInputStream dis = new DataInputStream(sslSocket.getInputStream());
            ByteBuffer bb = ByteBuffer.allocate(1024*1024*10);
            byte buffer[] = new byte[1024 * 1024];
            boolean gotit = false;
            boolean result=false;
            byte thisChar = "\n".getBytes()[0];
            boolean prevRet = false;
            byte[] remainByte=null;
            while ((thisRead = dis.read(buffer)) != -1) {
	            	for(int i=0;i<thisRead;i++){
	            		if(buffer[i]==thisChar){
	            			if(prevRet==false){
	            				prevRet=true;
	            			}
	            			else{
	            				/*
	            				 * We get two rets, one at end of metadata and one at end of header
	            				 */
	            				if(thisRead>i){ 
	            					bb.put(buffer, 0, i);
	            					if(thisRead>(i+1)){
	            						remainByte = new byte[thisRead-(i+1)];	        					
	            						System.arraycopy(buffer, i+1, remainByte, 0, thisRead-(i+1));	
	            					}
	            					result=true;
	        					}
	            				gotit=true;
	            				break;
	            				
	            			}
	            		}
	            		else
	            			prevRet=false;
	            	}
	            	if(gotit==true)
	            		break;	            	
	            	bb.put(buffer, 0, thisRead);
	            	result=true;
            }
            String str="";
            if(result==true){
            		str = new String(bb.array(),"UTF8").trim();
            }
            
            System.out.println("getMessages ret:\n" + str);
            if (gotit) {
                ArrayList<String> list = new ArrayList(Arrays.asList(str.split("\n")));
                ArrayList<String> files = new ArrayList<String>();
	            	for( String line : list ){
	            		line = line.trim();
	            		if( !line.equals("")){
	            			File f = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir() + File.separator + "conversation" + File.separator + number);
	            			if(!f.exists())
	            				f.mkdirs();
	            			String[] params = line.split("\\|");
		                String filen = params[0];
		                int slen= Integer.valueOf(params[1]).intValue();
		                boolean validName = isInsideFolder(f, filen);
		                
		                File tmp = new File(f + File.separator + (validName ? filen : "") + ".tmp" + generateRandomId());
	                FileOutputStream fos = new FileOutputStream(tmp);
	                int written=0;
	                boolean getshare=true;
	                try {
	    			if(remainByte!=null){
	                    	int rlen = remainByte.length;
	                    	if(slen<=rlen){ //we just have to trim the buffer
	    	        				fos.write(remainByte, 0, slen);
	    	        				written+=slen;
	    	        				byte[] newb = new byte[rlen-slen];
	    	        				System.arraycopy(remainByte, slen, newb, 0, rlen-slen);
	    	        				getshare=false; //Don't need to read anything
	    	        				remainByte=newb; //the rest belongs to the next file
	    	        			}
	    	        			else{ //we have to write first part of what we read
	    	        				fos.write(remainByte, 0, rlen);
	    	        				written+=rlen;	    	        				
	    	        				remainByte=null;
	    	        			}
	                }
	                while(getshare &&  ((thisRead = dis.read(buffer)) != -1)){
	                		if((written+thisRead)>slen){
	                			/*
	                			 * Trim it properly otherwise we continue streaming until exceeded tx size
	                			 */
	                			if(written<slen){
	                				int write = slen-written;
	        	        				fos.write(buffer, 0, write);
	                			}
        	        			int newlen=(slen-written);
        	        			written+=slen-written;
        	        			int rem =thisRead-newlen;
        	        			remainByte = new byte[rem];
	                			System.arraycopy(buffer, newlen, remainByte, 0, rem);	                			
	                			break;
	                		}
	                		else
	                			fos.write(buffer, 0, thisRead);	                		
	                		written+=thisRead;
	                	}
	                } finally {
	                fos.close();
	                }
	                if(written==slen && validName){ //and our tx went ok
	                		files.add(filen);	                
	                		//rename it
	                		File permf = new File(f + File.separator + filen);	                		
	                		if(permf.exists())
	                		{
	                			try{
	                				File tmp2 = new File(f + File.separator + filen + ".rename" + generateRandomId());
		                				// move the current file aside before replacing it
		                				permf.renameTo(tmp2);
		                				tmp2.delete();
	                			}
	                			catch(Exception e){
	                				e.printStackTrace();
	                			}
	                		}
	                    tmp.renameTo(permf);
	                }
	                else if(!validName){
	                		tmp.delete();
	                		System.out.println("Problem with " + filen + " not within " + f);
	                }
	                else{
	                		System.out.println("Problem with " + filen + " " + written + " should be:" + slen);
	                }
            	}
            }         
            dis.close();
            /*
             * Now notify about each received message
             */
            ArrayList<String> found = new ArrayList<String>();
            for( String message: files){
            		int ext=message.lastIndexOf('.');
            		if(ext>0)
            			message=message.substring(0,ext);            		
            		if(found.contains(message)==false){
	            		found.add(message);	            		
	            		try{
	            			ConversationHelper.getInstance().newMessage(number, message, true, false);	
	            		}
	            		catch (Exception e){
		    				e.printStackTrace();
		    			}
            		}
            }
            }
            else
                dis.close();
        } 
        finally {
        		try{
        			socket.close();
        		}catch (Exception e){}
        }
    }

	private static boolean isInsideFolder(File folder, String name) {
		try {
			String base = folder.getCanonicalPath();
			String target = new File(folder, name).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public String getPushAppHostName(){
		return pushAppServerHostname;
	}
}
