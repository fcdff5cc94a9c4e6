/*
 * Sends ELD data to the FMCSA ELD submission web service as SOAP 1.2 envelopes posted over HTTPS
 * with a client key. submitAction reads a CSV file and wraps its text, the two identifiers, a
 * comment, the file name and a test flag in a Submit envelope, while pingAction builds a Ping
 * envelope from the identifiers alone. Both hand the envelope to callSoapAction, which loads a BKS
 * key store from the app's assets, posts the XML and reports success as a boolean, then show a
 * toast with the outcome. The appUtil field is replaced on each action call and used only for that
 * toast.
 */
package com.valvotec.util;

import android.content.Context;
import android.widget.Toast;

import com.lorvatix.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyStore;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class FMCSAWebService {

    /**
     * Passed as the default to SharedPrefUtil.getSetting for the endpoint, and named in each
     * envelope's To header.
     */
    private final String FMCSA_SERVICE = "https://eldws.fmcsa.dot.gov/ELDSubmissionService.svc";
    /**
     * Sent both as the SOAPAction HTTP header and in the envelope's addressing Action header, so
     * the two match for each call.
     */
    private final String SUBMIT_SOAP_ACTION = "http://www.fmcsa.dot.gov/schemas/FMCSA.ELD.Infrastructure/IELDSubmissionService/Submit";
    private final String PING_SOAP_ACTION = "http://www.fmcsa.dot.gov/schemas/FMCSA.ELD.Infrastructure/IELDSubmissionService/Ping";
    ApplicationUtil appUtil;

    /**
     * Errors inside callSoapAction show up as the Failed toast; an exception outside it, such as a
     * null csvFile, is only printed and shows no toast.
     */
    public void submitAction(Context context, File csvFile, String eldIdentifierStr, String eldRegistrationId, String outputFileComment, String testFlag) {

        try {

            LogUtil.i("     FMCSA Web-service Call: Test Flag Value = "+ testFlag);
            LogUtil.i("     FMCSA Web-service Call: ELD ID = "+ eldIdentifierStr);
            LogUtil.i("     FMCSA Web-service Call: ELD Registration ID = "+ eldRegistrationId);
            LogUtil.i("     FMCSA Web-service Call: CSV File Name = "+ csvFile.getName());

            appUtil = new ApplicationUtil(context);

            // The bytes are decoded with the platform default charset; if reading fails,
            // fileToByteArray returns an empty or incompletely filled array and that content is
            // still submitted.
            String fileBytesStr = new String(fileToByteArray(csvFile.getAbsolutePath()));
            String soapActionMsg = getSubmitMessage(eldIdentifierStr, eldRegistrationId , fileBytesStr , outputFileComment , csvFile.getName() , testFlag);

            boolean isSuccess = callSoapAction(context, soapActionMsg, SUBMIT_SOAP_ACTION);
            if(isSuccess) {
                LogUtil.i("     FMCSA Report Web-Service Submit Successful.");
                appUtil.showToastMessage("FMCSA Web-Service Submit Successful",Toast.LENGTH_SHORT);
            } else {
                LogUtil.i("     FMCSA Report Web-Service Submit Failed.");
                appUtil.showToastMessage("FMCSA Web-Service Submit Failed",Toast.LENGTH_SHORT);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as submitAction without a file: only the identifiers are sent, and the toast
     * reports whether the request completed.
     */
    public void pingAction(Context context, String eldIdentifierStr, String eldRegistrationId) {

        try {

            LogUtil.i("     FMCSA Web-service Call: ELD ID = "+ eldIdentifierStr);
            LogUtil.i("     FMCSA Web-service Call: ELD Registration ID = "+ eldRegistrationId);

            appUtil = new ApplicationUtil(context);
            String soapActionMsg = getPingMessage(eldIdentifierStr, eldRegistrationId );

            boolean isSuccess = callSoapAction(context, soapActionMsg, PING_SOAP_ACTION);
            if(isSuccess) {
                LogUtil.i("     FMCSA Web-Service Ping Successful.");
                appUtil.showToastMessage("FMCSA Web-Service Ping Success",Toast.LENGTH_SHORT);
            } else {
                LogUtil.i("     FMCSA Web-Service Ping Failed.");
                appUtil.showToastMessage("FMCSA Web-Service Ping Failed",Toast.LENGTH_SHORT);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getSubmitMessage(String eldIdentifier, String eldRegistrationId, String OutputFileBody, String OutputFileComment,
                             String OutputFilename , String Test) {

        // A fresh random UUID per message fills the addressing MessageID, so each call is logged
        // with its own id.
        UUID messageId = UUID.randomUUID();
        LogUtil.i("     FMCSA Web-service Call: Message ID = "+ messageId);

        // Each caller-supplied value goes through escapeXml, so characters such as & or < in the
        // CSV text cannot break the envelope; the Version element is fixed to V1.
        String SubmitMessage = "<soap:Envelope xmlns:c=\"http://www.w3.org/2003/05/soap-encoding\" xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:n1=\"http://www.w3.org/2005/08/addressing\" xmlns:n2=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:n3=\"http://www.fmcsa.dot.gov/schemas/FMCSA.ELD.Infrastructure\" xmlns:n4=\"http://www.w3.org/2001/XMLSchema-instance\">" +
                "<soap:Header>" +
                "<n1:Action n2:mustUnderstand=\"1\">"+SUBMIT_SOAP_ACTION+"</n1:Action>" +
                "<n1:MessageID>urn:uuid:"+messageId.toString()+"</n1:MessageID>" +
                "<n1:ReplyTo>" +
                "<n1:Address>http://www.w3.org/2005/08/addressing/anonymous</n1:Address>" +
                "</n1:ReplyTo>" +
                "<n1:To n2:mustUnderstand=\"1\">"+FMCSA_SERVICE+"</n1:To>" +
                "</soap:Header>" +
                "<soap:Body>" +
                "<n3:Submit id=\"o0\" c:root=\"1\">" +
                "<n3:data>" +
                "<n3:ELDIdentifier>"+escapeXml(eldIdentifier)+"</n3:ELDIdentifier>" +
                "<n3:ELDRegistrationId>"+escapeXml(eldRegistrationId)+"</n3:ELDRegistrationId>" +
                "<n3:OutputFileBody>"+escapeXml(OutputFileBody)+"</n3:OutputFileBody>" +
                "<n3:OutputFileComment>"+escapeXml(OutputFileComment)+"</n3:OutputFileComment>" +
                "<n3:OutputFilename>"+escapeXml(OutputFilename)+"</n3:OutputFilename>" +
                "<n3:Test>"+escapeXml(Test)+"</n3:Test>" +
                "<n3:Version>V1</n3:Version>" +
                "</n3:data>" +
                "</n3:Submit>" +
                "</soap:Body>" +
                "</soap:Envelope>";

        return SubmitMessage;
    }

    private String getPingMessage(String eldIdentifier, String eldRegistrationId) {

        UUID messageId = UUID.randomUUID();
        LogUtil.i("     FMCSA Web-service Call: Message ID = "+ messageId);

        // Same header layout as the Submit envelope, with the Ping action and a body holding only
        // the two identifiers.
        String SubmitMessage = "<soap:Envelope xmlns:c=\"http://www.w3.org/2003/05/soap-encoding\" xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:n1=\"http://www.w3.org/2005/08/addressing\" xmlns:n2=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:n3=\"http://www.fmcsa.dot.gov/schemas/FMCSA.ELD.Infrastructure\" xmlns:n4=\"http://www.w3.org/2001/XMLSchema-instance\">" +
                "<soap:Header>" +
                "<n1:Action n2:mustUnderstand=\"1\">" + PING_SOAP_ACTION + "</n1:Action>" +
                "<n1:MessageID>urn:uuid:" + messageId + "</n1:MessageID>" +
                "<n1:ReplyTo>" +
                "<n1:Address>http://www.w3.org/2005/08/addressing/anonymous</n1:Address>" +
                "</n1:ReplyTo>" +
                "<n1:To n2:mustUnderstand=\"1\">" + FMCSA_SERVICE + "</n1:To>" +
                "</soap:Header>" +
                "<soap:Body>" +
                "<n3:Ping id=\"o0\" c:root=\"1\">" +
                "<n3:data>" +
                "<n3:ELDIdentifier>" + escapeXml(eldIdentifier) + "</n3:ELDIdentifier>" +
                "<n3:ELDRegistrationId>" + escapeXml(eldRegistrationId) + "</n3:ELDRegistrationId>" +
                "</n3:data>" +
                "</n3:Ping>" +
                "</soap:Body>" +
                "</soap:Envelope>";
        return SubmitMessage;
    }

    // Escapes XML special characters in values placed into the SOAP body; null becomes "null".
    private String escapeXml(String value) {
        return String.valueOf(value)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Sizes the array from File.length cast to int, then readFully fills it exactly, throwing
     * EOFException if the file is shorter; any exception is printed and the array as allocated is
     * returned, which is empty for a missing file since its length reads as 0.
     */
    private byte[] fileToByteArray(String filePath) {
        byte[] outputBits = new byte[0];

        try {
            File inputFile = new File(filePath);
            outputBits = new byte[(int) inputFile.length()];
            BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(inputFile));
            DataInputStream in = new DataInputStream(bufferedInputStream);
            in.readFully(outputBits);
            in.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputBits;
    }

    /**
     * Returns true only when the whole exchange finishes without an exception, including reading
     * the reply; because HttpURLConnection throws from getInputStream on a 4xx or 5xx status, such
     * a reply returns false. The reply body is logged but never inspected.
     */
    private boolean callSoapAction(Context context, String message, String SOAP_ACTION) {

        try {

            LogUtil.i("     FMCSA Soap API Call Action: " + SOAP_ACTION);

            // The same key store supplies and unlocks the client key; null trust managers in
            // SSLContext.init keep the platform's default trust store for checking the server.
            KeyStore keyStore = KeyStore.getInstance("BKS");
            keyStore.load(context.getAssets().open("mw.bks"), "KEYSTORE_PASSWORD".toCharArray());
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
            // The endpoint comes from the FMCSAServiceUrl setting, with FMCSA_SERVICE as its
            // fallback.
            URL url = new URL(SharedPrefUtil.getSetting(context, "FMCSAServiceUrl", FMCSA_SERVICE));
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(sslContext.getSocketFactory());
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
            // The length counts the UTF-8 bytes the writer below sends.
            conn.setRequestProperty("Content-Length", Integer.toString(message.getBytes("UTF-8").length));
            conn.setRequestProperty("SOAPAction", SOAP_ACTION);

            // The platform's default verifier, which the new verifier delegates to.
            final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            // Accepts a host only if it equals the FMCSA service host name, ignoring case, and the
            // default verifier also accepts the session, so a connection to any other host is
            // rejected.
            HostnameVerifier Verifier = new HostnameVerifier() {
                @Override
                public boolean verify(String arg0, SSLSession arg1) {
                    return ("eldws.fmcsa.dot.gov".equalsIgnoreCase(arg0)) && defaultVerifier.verify(arg0, arg1);
                }
            };

            // Set on this connection only, so other connections of the app keep the default.
            conn.setHostnameVerifier(Verifier);

            // Socket factory, verifier and headers must all be set before this point; the
            // connection rejects request properties once connected.
            conn.connect();
            // The writer sends UTF-8, as the Content-Type header declares.
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            out.write(message);
            out.flush();
            out.close();
            // The request XML, including the escaped CSV body, goes to standard output rather than
            // through LogUtil.
            System.out.println("     FMCSA Web-service Call: Request XML = \n" + message);

            LogUtil.i("     FMCSA Web-service Call: Response Code =  " + conn.getResponseCode());
            LogUtil.i("     FMCSA Web-service Call: Response Message = " + conn.getResponseMessage());

            // Reads the reply in 2048-char chunks with the platform default charset until read
            // returns -1.
            InputStreamReader isr = new InputStreamReader(conn.getInputStream());
            StringBuilder sb = new StringBuilder();

            char[] chars = new char[2048];
            int chrRead;

            while (-1 != (chrRead = isr.read(chars))) {
                sb.append(chars, 0, chrRead);
            }

            LogUtil.i("     FMCSA Web-service Call: Response XML = \n" + sb.toString());
            return true;

        } catch (Exception e) {
            LogUtil.i("     FMCSA Web-service Call: Exception during submission = " + e.getMessage());
            e.printStackTrace();
            return false;
        }

    }
}
