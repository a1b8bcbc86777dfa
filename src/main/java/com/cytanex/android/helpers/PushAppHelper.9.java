package com.cytanex.android.helpers;
import android.util.Log;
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

    /**
     * Each constant holds a language tag and a display name. The constant name is the tag with '-'
     * replaced by '_'.
     */
    public enum V2TLang {

                fr_CA("fr-CA", "French (Canada)"),
                en_CA("en-CA", "English (Canada)"),
                en_US("en-US", "English (United States)"),
                af_ZA("af-ZA", "Afrikaans (South Africa)"),
                id_ID("id-ID", "Indonesian (Indonesia)"),
                ms_MY("ms-MY", "Malay (Malaysia)"),
                ca_ES("ca-ES", "Catalan (Spain)"),
                cs_CZ("cs-CZ", "Czech (Czech Republic)"),
                da_DK("da-DK", "Danish (Denmark)"),
                de_DE("de-DE", "German (Germany)"),
                en_AU("en-AU", "English (Australia)"),
                en_GB("en-GB", "English (United Kingdom)"),
                en_IN("en-IN", "English (India)"),
                en_IE("en-IE", "English (Ireland)"),
                en_NZ("en-NZ", "English (New Zealand)"),
                en_PH("en-PH", "English (Philippines)"),
                en_ZA("en-ZA", "English (South Africa)"),
                es_AR("es-AR", "Spanish (Argentina)"),
                es_BO("es-BO", "Spanish (Bolivia)"),
                es_CL("es-CL", "Spanish (Chile)"),
                es_CO("es-CO", "Spanish (Colombia)"),
                es_CR("es-CR", "Spanish (Costa Rica)"),
                es_EC("es-EC", "Spanish (Ecuador)"),
                es_SV("es-SV", "Spanish (El Salvador)"),
                es_ES("es-ES", "Spanish (Spain)"),
                es_US("es-US", "Spanish (United States)"),
                es_GT("es-GT", "Spanish (Guatemala)"),
                es_HN("es-HN", "Spanish (Honduras)"),
                es_MX("es-MX", "Spanish (Mexico)"),
                es_NI("es-NI", "Spanish (Nicaragua)"),
                es_PA("es-PA", "Spanish (Panama)"),
                es_PY("es-PY", "Spanish (Paraguay)"),
                es_PE("es-PE", "Spanish (Peru)"),
                es_PR("es-PR", "Spanish (Puerto Rico)"),
                es_DO("es-DO", "Spanish (Dominican Republic)"),
                es_UY("es-UY", "Spanish (Uruguay)"),
                es_VE("es-VE", "Spanish (Venezuela)"),
                eu_ES("eu-ES", "Basque (Spain)"),
                fil_PH("fil-PH", "Filipino (Philippines)"),
                fr_FR("fr-FR", "French (France)"),
                gl_ES("gl-ES", "Galician (Spain)"),
                hr_HR("hr-HR", "Croatian (Croatia)"),
                zu_ZA("zu-ZA", "Zulu (South Africa)"),
                is_IS("is-IS", "Icelandic (Iceland)"),
                it_IT("it-IT", "Italian (Italy)"),
                lt_LT("lt-LT", "Lithuanian (Lithuania)"),
                hu_HU("hu-HU", "Hungarian (Hungary)"),
                nl_NL("nl-NL", "Dutch (Netherlands)"),
                nb_NO("nb-NO", "Norwegian Bokm\u00e5l (Norway)"),
                pl_PL("pl-PL", "Polish (Poland)"),
                pt_BR("pt-BR", "Portuguese (Brazil)"),
                pt_PT("pt-PT", "Portuguese (Portugal)"),
                ro_RO("ro-RO", "Romanian (Romania)"),
                sk_SK("sk-SK", "Slovak (Slovakia)"),
                sl_SI("sl-SI", "Slovenian (Slovenia)"),
                fi_FI("fi-FI", "Finnish (Finland)"),
                sv_SE("sv-SE", "Swedish (Sweden)"),
                vi_VN("vi-VN", "Vietnamese (Vietnam)"),
                tr_TR("tr-TR", "Turkish (Turkey)"),
                el_GR("el-GR", "Greek (Greece)"),
                bg_BG("bg-BG", "Bulgarian (Bulgaria)"),
                ru_RU("ru-RU", "Russian (Russia)"),
                sr_RS("sr-RS", "Serbian (Serbia)"),
                uk_UA("uk-UA", "Ukrainian (Ukraine)"),
                he_IL("he-IL", "Hebrew (Israel)"),
                ar_IL("ar-IL", "Arabic (Israel)"),
                ar_JO("ar-JO", "Arabic (Jordan)"),
                ar_AE("ar-AE", "Arabic (United Arab Emirates)"),
                ar_BH("ar-BH", "Arabic (Bahrain)"),
                ar_DZ("ar-DZ", "Arabic (Algeria)"),
                ar_SA("ar-SA", "Arabic (Saudi Arabia)"),
                ar_IQ("ar-IQ", "Arabic (Iraq)"),
                ar_KW("ar-KW", "Arabic (Kuwait)"),
                ar_MA("ar-MA", "Arabic (Morocco)"),
                ar_TN("ar-TN", "Arabic (Tunisia)"),
                ar_OM("ar-OM", "Arabic (Oman)"),
                ar_PS("ar-PS", "Arabic (State of Palestine)"),
                ar_QA("ar-QA", "Arabic (Qatar)"),
                ar_LB("ar-LB", "Arabic (Lebanon)"),
                ar_EG("ar-EG", "Arabic (Egypt)"),
                fa_IR("fa-IR", "Persian (Iran)"),
                hi_IN("hi-IN", "Hindi (India)"),
                th_TH("th-TH", "Thai (Thailand)"),
                ko_KR("ko-KR", "Korean (South Korea)"),
                cmn_Hant_TW("cmn-Hant-TW", "Chinese, Mandarin (Traditional, Taiwan)"),
                yue_Hant_HK("yue-Hant-HK", "Chinese, Cantonese (Traditional, Hong Kong)"),
                ja_JP("ja-JP", "Japanese (Japan)"),
                cmn_Hans_HK("cmn-Hans-HK", "Chinese, Mandarin (Simplified, Hong Kong)"),
                cmn_Hans_CN("cmn-Hans-CN", "Chinese, Mandarin (Simplified, China)");

        public String _langValue="";
        public String _langDef="";

        V2TLang(String langValue, String langDef) {
            this._langValue = langValue;
            this._langDef = langDef;
        }
    };

    public String pushAppServerHostname = "pushappdev.sbc.example";

    /**
     * This matches the port hard-coded in downloadFile.
     */
    public int getPushAppPortSSL() {
        return 5569;
    }

    public void downloadFile(String command, File dirDst, String filePrefix) {
        SSLContext sslContext = null;

        SSLSocket clientSocket = null;
        Socket clientSocketBase = null;

        DataInputStream inputStream = null;

        // Each read fills at most 1 MiB. The header and file data are split out of these chunks.
        byte[] readBuffer = new byte[1048576];

        // The header must fit in 10 MiB. A longer list throws BufferOverflowException, which the
        // outer catch handles, so no file is written.
        ByteBuffer filesBuf = ByteBuffer.allocate(10485760);

        try {
            KeyStore keystore = null;
            keystore = KeyStore.getInstance("BKS");

            InputStream ins = LifeCycleHelper.getInstance().getAppContext().getResources().openRawResource(getID("raw", "bbtelsbc_client"));

            try {
                keystore.load(ins, "KEYSTORE_PASSWORD".toCharArray());
            } finally {
                ins.close();
            }

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keystore, "KEYSTORE_PASSWORD".toCharArray());

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keystore);

            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
            SSLSocketFactory clientSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

            clientSocketBase = new Socket();
            clientSocketBase.setSoTimeout(10000);
            clientSocketBase.connect(new InetSocketAddress(pushAppServerHostname, 5569), 10000);

            // TLS is layered over the already connected socket, so the 10 s connect timeout
            // applies. The finally block closes only the base socket.
            clientSocket = (SSLSocket) clientSocketFactory.createSocket(clientSocketBase, pushAppServerHostname, 5569, true);
            clientSocket.setTcpNoDelay(true);

            // The handshake runs before the command is written, so TLS failures are raised before
            // anything is sent.
            clientSocket.startHandshake();

            String resP = null;

            EncryptorTripleDes e = new EncryptorTripleDes();
            PreferenceHelper ph = PreferenceHelper.getInstance();
            ph.getStringPreference("vmid", null);

            Log.d("PushAppHelper", "downloadFile command:" + command);

            // The command is encrypted, Base64-encoded and sent as one CRLF-terminated line.
            String line = Base64.encodeBytes(e.encrypt(command), false) + "\r\n";

            clientSocket.getOutputStream().write(line.getBytes());
            clientSocket.getOutputStream().flush();

            // Each read waits at most 10 s. A timeout throws, and the catch below lets done decide
            // whether the file counts.
            clientSocket.setSoTimeout(10000);
            inputStream = new DataInputStream(clientSocket.getInputStream());
            byte[] results = null;
            int cnt = -1;
            boolean lastCharJump = false;
            byte nl = "\n".getBytes()[0];
            boolean eof = false;
            boolean resFound = false;

            // the file list ends at an empty line; the file contents follow it
            while (!eof && (cnt = inputStream.read(readBuffer)) != -1)
            {
                //process
                for (int i = 0; i < cnt; i++) {
                    byte cc = readBuffer[i];
                    if (cc == nl) {
                        if (!lastCharJump) {
                            lastCharJump = true;
                            continue;
                        }
                        //insert the unused in a different array to be added to the next read
                        if (cnt > i)
                        {
                            // Index i is the second '\n' and is not copied. The first '\n' stays
                            // in the header and is dropped later by trim().
                            filesBuf.put(readBuffer, 0, i);
                            if (cnt > i+1)
                            {
                                results = new byte[cnt-(i+1)];
                                System.arraycopy(readBuffer, i+1, results, 0, cnt-(i+1));
                            }
                            resFound = true;
                        }
                        eof = true;
                        break;

                    }
                    else
                        lastCharJump = false;
                }
                // No blank line was found in this chunk, so all of it belongs to the header and
                // reading goes on.
                if (!eof)
                {
                    filesBuf.put(readBuffer, 0, cnt);
                    resFound = true;
                }
            }
            // array() returns the whole 10 MiB backing array, not just the bytes written. trim()
            // strips the trailing zero bytes because it removes every char up to U+0020.
            if (resFound)
                resP = new String(filesBuf.array(), "UTF-8").trim();
            else
                resP = "";

            Log.d("PushAppHelper", "downloadFile ret:\n" + resP);

            // eof is true only if the blank line was seen. If the stream ended first, nothing is
            // written.
            if (eof) {
                if (dirDst.exists() == false)
                    dirDst.mkdir();

                FileOutputStream fos = null;
                try {
                    String fileNamesSt = resP;

                    ArrayList<String> fileNames = new ArrayList<>  (Arrays.asList(fileNamesSt.split("\n")));
                    ArrayList<String> fileNamesss = new ArrayList<String>();
                    Iterator<String> iterator = fileNames.iterator(); // fileNames is an arrayList
                    while (iterator.hasNext())
                    {
                        String name = iterator.next().trim();
                        if (name.equals(""))
                            continue;
                        // each entry is name|size
                        String[] splitNLength = name.split("\\|");
                        name = splitNLength[0];
                        int size = Integer.valueOf(splitNLength[1]).intValue();

                        // The bytes of a rejected entry are never consumed, so the offsets of
                        // later files are unknown. This stops processing all remaining entries.
                        if (!isInsideDir(dirDst, name))
                        {
                            Log.d("PushAppHelper", "Invalid file name " + name);
                            break;
                        }

                        // Data goes to a randomly suffixed temp name, so the existing file is only
                        // replaced after the full size has arrived.
                        File out= new File(dirDst+File.separator+name+".tmp"+generateRandomId());

                        fos = new FileOutputStream(out);
                        int done = 0;
                        try {
                            // From here on, eof means "this file is complete", not the end of the
                            // stream.
                            eof = false;
                            if (results != null)
                            {
                                // Bytes left over from the previous read go to this file first.
                                // Example: 10 bytes left and size 4 writes 4 and keeps 6 for the
                                // next entry. Size 0 writes nothing and keeps all of them.
                                if (size > results.length)
                                {
                                    fos.write(results, 0, results.length);
                                    done = results.length;
                                    results = null;
                                }
                                else
                                {
                                    fos.write(results, 0, size);
                                    done = size;
                                    byte[] results2 = new byte[results.length-size];
                                    System.arraycopy(results, size, results2, 0, results.length-size);
                                    results = results2;
                                    eof = true;
                                }
                            }

                            // If a read ends exactly on the file's last byte, cnt + done equals
                            // size and one more read is needed. At stream end cnt is -1 and done
                            // already equals size, so the file still counts as complete.
                            while(!eof)
                            {
                                cnt = inputStream.read(readBuffer);// at most n byte has been read. n = buffer.length
                                if (cnt == -1)
                                {
                                    eof = true;
                                }
                                else
                                {
                                    // This read runs past the file. Example: size 100, done 90,
                                    // cnt 25 writes 10 and keeps 15 bytes for the next file.
                                    if (cnt + done > size) {
                                        eof = true;
                                        //file is finished
                                        if (done < size) {
                                            fos.write(readBuffer, 0, size - done);
                                        }
                                        // keep the bytes past this file for the next one
                                        results = new byte[cnt - (size - done)];
                                        System.arraycopy(readBuffer, size - done, results, 0, cnt - (size - done));
                                        done = size;

                                    } else {
                                        fos.write(readBuffer, 0, cnt);
                                        done += cnt;
                                    }
                                }
                            }
                            fos.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // A short file is only logged. It is not renamed or added to fileNamesss.
                        if (done != size)
                        {
                            Log.d("PushAppHelper","Problem with "+name+" "+done+" should be:"+size);
                        }
                        else
                        {
                            fileNamesss.add(name);
                            File outo= new File(dirDst+File.separator+name);
                            // Any existing file is moved aside and deleted, so the target name is
                            // free before the temp file is renamed onto it.
                            if (outo.exists()) {
                                try {
                                    File outd = new File(dirDst + File.separator + name+".rename"+generateRandomId());
                                    outo.renameTo(outd);
                                    outd.delete();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            out.renameTo(outo);
                            // The final name becomes the prefix plus the extension after the last
                            // '.', so "photo.jpg" with prefix "img" becomes "img.jpg". A name
                            // without '.' makes substring(-1) throw, which ends the loop.
                            if (filePrefix != null)
                            {
                                File imgH = new File(dirDst + File.separator + filePrefix+outo.getName().substring(outo.getName().lastIndexOf(".")));
                                outo.renameTo(imgH);
                            }

                        }

                    }
                    inputStream.close();


                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                if (inputStream != null)
                    inputStream.close();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (clientSocketBase != null)
                    clientSocketBase.close();
            }
            catch (Exception e){}
        }
    }

    private static boolean isInsideDir(File dir, String name) throws IOException {
        String base = dir.getCanonicalPath();
        String target = new File(dir, name).getCanonicalPath();
        // The appended separator keeps a sibling such as "files2" from matching "files". A name
        // that resolves to dir itself, such as ".", returns false.
        return target.startsWith(base + File.separator);
    }




}
