/*
 * Writes a request's form fields and files as a multipart/form-data body straight to the
 * connection's output stream. It writes each form field as a text part, then each file as a raw
 * part, then the closing boundary.
 */
package com.beltanex.sdk.http;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

class MultipartWriter {
    private MultipartWriter(){
    }
    
    public static void writeMultipart(HttpURLConnection connection, HttpRequest request) throws IOException{
        MultipartWriter writer = new MultipartWriter();
        writer.writeBody(connection, request);
    }
    
    private void writeBody(HttpURLConnection urlConn, HttpRequest request)
            throws IOException {
        //设置每块上传文件的大小
        urlConn.setChunkedStreamingMode(32768);
        
        urlConn.setRequestProperty("Connection", "Keep-Alive");
        urlConn.setRequestProperty("Charset", "UTF-8");
        // The boundary named here must match the literal written before every part and in the
        // closing line, so changing it means changing all four places.
        urlConn.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + "*******************");

        // The headers above must be set before this call, because opening the output stream
        // connects.
        OutputStream out = urlConn.getOutputStream();

        DataOutputStream ds = new DataOutputStream(out);
        // All text parts go out before any file parts.
        for(Map.Entry<String,String> entry : request.getFormEntries()){
            writeTextPart(ds, entry.getKey(), entry.getValue());
        }
        for(Map.Entry<String,File> entry : request.getFileEntries()){
            writeFilePart(ds, entry.getKey(), entry.getValue());
        }

        //结束
        ds.writeBytes("--" + "*******************" + "--"
                + "\r\n");
        ds.flush();
        ds.close();
        
        out.close();
        
    }

    /**
     * Each text part is a boundary line, a Content-Disposition line naming the field, a text/plain
     * UTF-8 type, a blank line, the value bytes and a CRLF.
     */
    private void writeTextPart(DataOutputStream dos, String name, String value)
            throws IOException {
        dos.writeBytes("--" + "*******************" + "\r\n");
        dos.writeBytes("Content-Disposition: form-data; name=\"" + name
                + "\"" + "\r\n");
        dos.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n");
        dos.writeBytes("\r\n");
        // The value is encoded as UTF-8 to match the declared charset.
        dos.write(value.getBytes("UTF-8"));
        dos.writeBytes("\r\n");
        dos.flush();
    }
    /**
     * File parts carry the file's own name as filename and have no Content-Type header. Content is
     * copied 8 KB at a time, and the file stream is closed in finally even if a write fails.
     */
    private void writeFilePart(DataOutputStream dos, String name, File targetFile) throws IOException {
        //开头
        dos.writeBytes("--" + "*******************" + "\r\n");
        dos.writeBytes("Content-Disposition: form-data; name=\"" + name
                + "\";filename=\"" + targetFile.getName() + "\"" + "\r\n");
        dos.writeBytes("\r\n");
        
        FileInputStream fis = new FileInputStream(targetFile);
        try {
            byte[] buffer = new byte[1024*8];
            int count = 0;
            while ((count = fis.read(buffer)) !=-1) { //读取数据到缓存区
                dos.write(buffer, 0, count); //将缓存区的数据写出到服务器
            }
        } finally {
            fis.close();
        }

        dos.writeBytes("\r\n");
        dos.flush();
    }
}
