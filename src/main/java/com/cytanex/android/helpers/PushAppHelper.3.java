package com.cytanex.android.helpers;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.util.EncryptorTripleDes;
import com.cytanex.sip.Base64;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class PushAppHelper {
  public String pushAppServerHostname = "pushapp.example";

  public boolean uploadNewMsgFromMe(String toBox, String chatMsgID, String folderName) {
    String boxId = PreferenceHelper.getInstance().getStringPreference("vmid", null);
    if (boxId == null) return true;
    SSLContext sslcontext;
    SSLSocketFactory sslsocketfactory;
    SSLSocket socket = null;     // Create a socket to connect to the server
    Socket serverSocket = null;
    DataInputStream dis = null;
    BufferedReader server = null;
    OutputStream outs = null;

    boolean ok = false;
    try {
      char[] passphrase = "KEYSTORE_PASSWORD".toCharArray();
      KeyStore ksTrust = KeyStore.getInstance("BKS");
      InputStream kfin = LifeCycleHelper.getInstance().getAppContext().getResources().openRawResource(PushAppHelper.getID("raw", "bbtelsbc_client"));
      try {
        ksTrust.load(kfin, passphrase);
      } finally {
        kfin.close();
      }

      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ksTrust, passphrase);

      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(ksTrust);

      sslcontext = SSLContext.getInstance("TLS");

      sslcontext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new java.security.SecureRandom());

      sslsocketfactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

      int sslport = 5569;

      serverSocket = new Socket();
      serverSocket.setSoTimeout(10000);
      serverSocket.connect(new InetSocketAddress(pushAppServerHostname, 5569), 10000);
      socket = (SSLSocket) sslsocketfactory.createSocket(serverSocket, pushAppServerHostname, sslport, true);

      socket.setTcpNoDelay(true);
      socket.startHandshake();

      EncryptorTripleDes crypt = new EncryptorTripleDes();
      String cmd;
      if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
        cmd = "ucaascontext leavemessage " + PhoneHelper.getInstance().getDeviceId() + " " + boxId + " " + UCaaSHelper.getInstance().getLocalPhoneNumberContext().getNumber() + " " + toBox;
      } else {
        cmd = "leavemessage " + PhoneHelper.getInstance().getDeviceId() + " " + boxId + " " + toBox;
      }
      cmd = Base64.encodeBytes(crypt.encrypt(cmd), false) + "\r\n";
      byte[] bytes = cmd.getBytes();
      new String(bytes, "UTF-8");
      socket.getOutputStream().write(bytes);
      socket.getOutputStream().flush();

      dis = new DataInputStream(socket.getInputStream());
      server = new BufferedReader(new InputStreamReader(dis));

      // Collect the server's reply lines until one starts with "OK"
      String result = "";
      String line = server.readLine();
      boolean isOK = false;
      while (line != null) {
        if (line.startsWith("OK")) {
          isOK = true;
          break;
        }
        result += (line + "\n");
        line = server.readLine();
      }
      if (!isOK) {
        setChatMessageVMerror(chatMsgID, result, folderName);
        server.close();
        throw new Exception(result);
      } else {
        if (result.isEmpty()) {
          clearChatMessageVMerror(chatMsgID);
        } else {
          setChatMessageVMerror(chatMsgID, result, folderName);
        }
      }

      System.out.println("sendVoicemail toBox:" + toBox);

      ArrayList<String> exts = new ArrayList<String>();
      File directory = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), folderName);
      // get all the files from a directory
      File[] fList = directory.listFiles();
      if (fList == null) {
        System.out.println("File not found");
        return true;
      }

      outs = socket.getOutputStream();
      boolean atLeastOneFile = false;
      ArrayList<File> allFilesToSend = new ArrayList<File>();
      int i;
      for (i = 0; i < fList.length; i++) {
        File file = fList[i];
        if (file.isFile()) {
          if (!file.getName().contains(chatMsgID)) {
            continue;
          }
          System.out.println("File " + file.getName() + "|" + file.length());
          String ext = null;
          if (file.getName().contains(".")) {
            ext = (file.getName().substring(file.getName().lastIndexOf("."))).toLowerCase();
          }
          if (ext != null) {
            if (!exts.contains(ext) && !"|.log|.email|.ulaw|".contains(ext)) {
              exts.add(ext);
              cmd = file.getName() + "|" + file.length() + "\n";

              bytes = cmd.getBytes("UTF-8");
              outs.write(bytes);
              allFilesToSend.add(file);
              atLeastOneFile = true;
            }
          }
        }
      }
      if (atLeastOneFile) {
        cmd = "\n";
        bytes = cmd.getBytes("UTF-8");
        outs.write(bytes);
        for (File f : allFilesToSend) {
          RandomAccessFile aFile = new RandomAccessFile(f, "r");
          FileChannel inChannel = aFile.getChannel();
          ByteBuffer bb = ByteBuffer.allocate(1024);
          while (inChannel.read(bb) > 0) {
            outs.write(bb.array(), 0, bb.position());
            ((Buffer) bb).clear();
          }
          inChannel.close();
          aFile.close();
        }
        outs.flush();
        outs.close();
      } else {
        System.out.println("File not found.");
      }
      ok = true;

    } catch (SocketException e) {
      setChatMessageVMerror(chatMsgID, pushAppServerHostname, folderName);
    } catch (Exception e) {
      String msg = e.getMessage();
      msg = (msg != null ? msg : e.toString());
      setChatMessageVMerror(chatMsgID, msg, folderName);
      e.printStackTrace();
    } finally {
      try {
        if (serverSocket != null) {
          serverSocket.close();
        }
      } catch (Exception e) {
      }
      try {
        if (socket != null) {
          socket.close();
        }
      } catch (Exception e) {
      }
      try {
        if (dis != null) {
          dis.close();
        }
      } catch (Exception e) {
      }
      try {
        if (server != null) {
          server.close();
        }
      } catch (Exception e) {
      }
      try {
        if (outs != null) {
          outs.close();
        }
      } catch (Exception e) {
      }
    }
    return ok;
  }
}
