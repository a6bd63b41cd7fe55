/*
 * Issues one HTTP GET for a ProxyPart from inside the constructor, on the calling thread. A
 * non-null callback selects download mode: it requests the part's remaining byte range with
 * Keep-Alive. On 200 or 206 it passes the open connection to a DownloadReadDataTask on
 * HttpProxyServer's pool, which streams it into the callback. A null callback makes it a probe: it
 * sends Connection: Close and fills in the part's length, range and content type from the
 * response. Both modes log the response headers.
 */
package com.midevel.network.proxy;

import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * 本地代理的下载线程
 */

class HttpProxyThread {

    private static final String TAG = "HttpProxyThread";

    
    HttpProxyThread(String urlStr, final ProxyPart part, final ProxyFile.DownCallback callback) {
    	HttpURLConnection connection = null;
    	// The placeholder stays in the error log when an exception occurs before any response code
    	// is read.
    	int responseCode = -9998;
        try {
        	URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();

            // 设置连接超时与读取超时
            connection.setConnectTimeout(60 * 1000);
            connection.setReadTimeout(60 * 1000);
            // 设置请求类型为Get类型
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Charset", "UTF-8");
            
            String connType = callback==null?"Close":"Keep-Alive";
            connection.setRequestProperty("Connection", connType);
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("User-Agent", "lavf/57.83.100");
            // 下载数据时从已下载位置开始请求
            if (callback!=null) {
	            // Resumes after what is already saved. Example: startPos 1000, downloadedSize 500
	            // and endPos 4999 give "bytes=1500-4999".
	            connection.setRequestProperty("Range", "bytes="
	    				+ (part.startPos + part.downloadedSize) + "-"
	    				+ part.endPos);
            }
    		connection.connect();
            
            responseCode = connection.getResponseCode();
            
            Map<String, List<String>> headers = connection.getHeaderFields();
            StringBuilder headerinfo = new StringBuilder("request:responseCode"+responseCode+" "+part+"\n");
            // Multiple values for one header are joined with " , " and headers with no values are
            // skipped. HttpURLConnection lists the status line under a null key, which prints as
            // "null".
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                String value = null;
                if(entry.getValue() == null || entry.getValue().isEmpty()){
                	continue;
                }
                for(String str:entry.getValue()){
                	if(value == null){
                		value = str;
                	}else{
                		value += " , " + str;
                	}
                } 
                headerinfo.append(entry.getKey()).append(" == ").append(value).append("\n");
            }
            VLog.v(TAG,headerinfo.toString());
            
            if (callback!=null) {
            	// Only 200 or 206 start reading; the read task then owns the connection and
            	// disconnects it. Other codes disconnect here and report an error.
            	if (responseCode == 200 || responseCode == 206) {
            		// downloading is set before onStart so the callback already sees the part as
            		// active.
            		part.downloading = true;
            		callback.onStart(part);
            		HttpProxyServer.threadPool.execute(new DownloadReadDataTask(connection, part, callback));
            		return;
            	}
            	connection.disconnect();
            	part.downloading = false;
            	callback.onError(part, new IOException("responseCode:" + responseCode));
            	return;
            }
            
            // A 206 is used only while the total length is unknown. For a 206, getContentLength
            // gives the length of the returned range, not of the whole resource.
            if (responseCode == 200 || (responseCode == 206 && part.totalLength <=0)) {
	            long total = connection.getContentLength();
				part.totalLength = total;
				part.startPos = 0;
				// Clamps the end to the last byte. Example: total 3000 and endPos 4999 give endPos
				// 2999; an unknown length of -1 leaves endPos unchanged.
				if(total > 0 && part.endPos >= total){
					part.endPos = total - 1;
				}
				part.contentType = connection.getContentType();
				connection.getLastModified();
				connection.getHeaderField("ETag");
            }
            connection.disconnect();
        } catch (Exception e) {
            VLog.e(TAG, "responseCode:" + responseCode, e);
            if (connection != null) {
            	connection.disconnect();
            }
            // In probe mode failures are only logged, and the part is left as it was.
            if(callback!=null) {
            	part.downloading = false;
            	callback.onError(part, e);
            }
        } 
    }

    //====================================================================
    //----------------------- DownloadReadDataTask -----------------------
    
    private static class DownloadReadDataTask implements Runnable {
    	
    	HttpURLConnection connection;
    	ProxyPart part;
    	ProxyFile.DownCallback callback;
    	InputStream inputStream;
    	
    	@Override
    	public void run() {
            // Data is read in 8 KB chunks, and length is the count actually filled on each read.
            byte[] bytes = new byte[8 * 1024];
            int length = 0;
            try{
            	 inputStream = connection.getInputStream();//可能出现IO异常
            	 // isStop is checked before each read, so a stop takes effect after the current
            	 // chunk. onEnd is still called after a stop, not only at end of stream.
            	 while(!callback.isStop(part) && (length = inputStream.read(bytes, 0, bytes.length)) != -1) {
            		callback.onDown(part, bytes, length);
                 }
            	 part.downloading = false;
            	 callback.onEnd(part);
            }catch(Throwable e){
            	part.downloading = false;
            	callback.onError(part, e);
            }finally{
            	// The connection is always disconnected and the stream closed here, and references
            	// are dropped so the finished task does not keep the part or callback alive.
            	connection.disconnect();
                IoUtils.closeSilently(inputStream);
            	part = null;
            	inputStream = null;
            	callback = null;
            }
    	}
    	
		private DownloadReadDataTask(HttpURLConnection connection, ProxyPart part,
				ProxyFile.DownCallback callback) {
			super();
			this.connection = connection;
			this.part = part;
			this.callback = callback;
		}
    }
}
