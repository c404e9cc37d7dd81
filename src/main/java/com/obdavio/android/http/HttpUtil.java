/*
 * Wraps HttpURLConnection for blocking HTTP calls that return the response body as a String: two
 * GET variants that append a query string, a form-urlencoded POST, and a multipart POST that
 * uploads one file after plain text fields. Each public method opens its own connection and reads
 * the body from the input stream on 200 or from the error stream otherwise. Each one then
 * disconnects in a finally block, so calls share no state. readStream is the common reader, and it
 * decodes bytes with the platform default charset. Network and I/O failures reach the caller as
 * IOException.
 */
package com.obdavio.android.http;

import android.os.Build;

import com.obdavio.android.util.TextLengthUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Holds only static methods and no fields, so concurrent calls do not interfere through this
 * class.
 */
public final class HttpUtil {
    
    /**
     * 从InputStream读取数据转成String
     */
    private static String readStream(InputStream inputStream) throws IOException {
        // Reads to end of stream and decodes with the platform default charset. A null stream (an
        // error reply with no body) gives null. The stream is not closed here.
        if (inputStream == null) {
            return null;
        }
        // The whole body is buffered in memory before decoding, so it must fit in the heap.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] data = new byte[8192];
        int count = -1;
        // Only -1 ends the loop; a read that returns fewer bytes than the buffer just writes that
        // many.
        while ((count = inputStream.read(data)) != -1) {
            byteArrayOutputStream.write(data, 0, count);
        }
        byte[] resultData = byteArrayOutputStream.toByteArray();
        // new String(byte[]) uses the platform default charset, not any charset the server
        // declared.
        String result = new String(resultData);
        return result;
    }
    
    /**
     * GET访问请求
     */
    public static String httpGet(String url, String params) throws IOException {
        // Stays null when the server answers non-200 and the error stream is null.
        String ref = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(url);
            if (!TextLengthUtils.isNullOrEmpty(params)) {
                urlBuilder.append("?");
                urlBuilder.append(params);
            }
            URL urlObject = new URL(urlBuilder.toString());
            conn = (HttpURLConnection)urlObject.openConnection();
            conn.setDoInput(true);
            // Only the connect phase is bounded at 6000 ms; body reads use the connection's
            // default read timeout.
            conn.setConnectTimeout(6000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("accept", "*/*");
            conn.connect();

            // getResponseCode blocks until the status line arrives. Only 200 is success, so other
            // 2xx codes such as 204 take the error-stream branch.
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                byte[] buffer = new byte[8192];
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                int count = -1;
                // SDK低于10时按gzip读取
                if(Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.GINGERBREAD_MR1){
                    GZIPInputStream gzin = new GZIPInputStream(is);
                    while ((count = gzin.read(buffer)) != -1) {
                        result.write(buffer, 0, count);
                    }
                    // Closing the gzip wrapper also closes the underlying stream is.
                    gzin.close();
                } else {
                    while ((count = is.read(buffer)) != -1) {
                        result.write(buffer, 0, count);
                    }
                }
                // 读完结果就断开
                ref = result.toString();
            } else {
                // 若code非200，则从错误流读取
                is = conn.getErrorStream();
                // readStream gives null when getErrorStream returns null, so ref can be null here.
                ref = readStream(is);
            }
        } finally {
            // Runs on exceptions as well, so a failure in connect or read still releases the
            // stream and the connection.
            if (is != null) {
                is.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ref;
    }

    /**
     * POST multi-part 方式发送，上传图片
     */
    public static String httpPostMultipart(String url, Map nameandvaluemap, String imagefilename) throws IOException {
        String message = null;
        HttpURLConnection connection = null;
        FileInputStream inputstream = null;
        try {
            URL urlObject = new URL(url);
            connection = (HttpURLConnection) urlObject.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false); // Post 请求不能使用缓存
            // The boundary text must not occur inside any field value or in the file bytes, or the
            // server would split the body at that point.
            String BOUNDARY_WORD = "--------------et567z";
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "multipart/form-data" + ";boundary=" + BOUNDARY_WORD);
            StringBuilder sb = new StringBuilder();
            // Each map entry becomes one text part: a boundary line, Content-Disposition with the
            // key as field name, a blank line, the value and a CRLF. Parts follow the map's
            // iteration order. Values are cast to String and written unencoded, so a non-String
            // value throws ClassCastException.
            Iterator iterator = nameandvaluemap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry element = (Map.Entry) iterator.next();
                sb.append("--").append(BOUNDARY_WORD).append("\r\n");
                sb.append("Content-Disposition: form-data; name=\"" + element.getKey() + "\"\r\n\r\n");
                sb.append((String) element.getValue());
                sb.append("\r\n");
            }
            // The file part always comes last and is always named pic with filename test.jpg and
            // type image/jpg, whatever imagefilename is.
            sb.append("--").append(BOUNDARY_WORD).append("\r\n");
            String fileAppendString = "Content-Disposition: form-data; name=\"pic\"; filename=\"test.jpg\"\r\n";
            fileAppendString += "Content-Type: image/jpg\r\n\r\n";
            sb.append(fileAppendString);
            // The closing delimiter is the boundary with a trailing "--".
            String endLine = "--" + BOUNDARY_WORD + "--\r\n";
            byte[] endData = endLine.getBytes();
            // All headers must be set before connect; after it the output stream carries only the
            // body.
            connection.connect();
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            // getBytes uses the platform default charset here, whatever the Charset header says.
            out.write(sb.toString().getBytes());
            File pictureFile = new File(imagefilename);
            // A missing file throws FileNotFoundException after the text parts were already
            // written.
            inputstream = new FileInputStream(pictureFile);
            int bytes = 0;
            byte[] bufferOut = new byte[102400]; // 每次传送的数据为一定
            // Copies the file in chunks of up to 102400 bytes until read reports end of file.
            while ((bytes = inputstream.read(bufferOut)) > 0) {
                out.write(bufferOut, 0, bytes);
            }
            // This CRLF ends the file bytes so that the closing delimiter starts on its own line.
            out.write("\r\n".getBytes());
            out.write(endData);
            out.flush();
            // Closing out completes the request body, which must happen before the response code
            // is requested.
            out.close();
            InputStream is = null;
            // Non-200 replies are read from the error stream, so message can be null when that
            // stream is null.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();// 接收返回的信息.
                message = readStream(is);
            } else {
                is = connection.getErrorStream();
                message = readStream(is);
            }
        } finally {
            // Only the file stream is closed here; the response stream is released by disconnect.
            if (inputstream != null) {
                inputstream.close();
            }
            connection.disconnect();
        }
        return message;
    }
    
    /**
     * GET访问请求，直接读取返回流
     */
    public static String httpGetPlain(String url, String params) throws IOException {
        HttpURLConnection conn = null;
        InputStream is = null;
        String message = null;
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url);
        // Builds the url with the same rule as httpGet, but before the try block.
        if (!TextLengthUtils.isNullOrEmpty(params)) {
            urlBuilder.append("?");
            urlBuilder.append(params);
        }
        try {
            URL urlObject = new URL(urlBuilder.toString());
            conn = (HttpURLConnection)urlObject.openConnection();
            conn.setDoInput(true);
            conn.setConnectTimeout(6000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("accept", "*/*");
            conn.connect();
            // Unlike httpGet, a 200 body is always read raw through readStream, with no gzip step
            // on older SDK levels.
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                message = readStream(is);
            } else {
                is = conn.getErrorStream();
                message = readStream(is);
            }
        } finally {
            // 读完结果就断开
            conn.disconnect();
        }
        return message;
    }

    /**
     * POST表单请求
     */
    public static String httpPost(String requestUrl, String send) throws IOException {
        byte httpBodyData[] = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        String message = null;
        // send must already be form-encoded; its default-charset bytes give both the body and the
        // Content-Length, e.g. "a=1&b=2" gives 7.
        httpBodyData = send.getBytes();
        try {
            URL url = new URL(requestUrl);
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(6000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Length", String.valueOf(httpBodyData.length));
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Headers, including Content-Length, must be set before connect.
            conn.connect();
            DataOutputStream postData = new DataOutputStream(conn.getOutputStream());
            postData.write(httpBodyData);
            postData.flush();
            // The body has to be fully written and closed before getResponseCode sends the request
            // and waits.
            postData.close();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();// 接收返回的信息.
                message = readStream(is);
            } else {
                is = conn.getErrorStream();
                // A non-200 reply with no error body leaves message null.
                message = readStream(is);
            }
        } finally {
            conn.disconnect();
        }
        return message;
    }
}
