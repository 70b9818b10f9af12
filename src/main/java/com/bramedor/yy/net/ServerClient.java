/*
 * Sends SearchRequest queries to the server by HTTP POST and turns replies into JsonResponse
 * objects. postRequest builds the body from the request's query string, optionally encoded by
 * PayloadEncoder and zlib-deflated, then appends raw bytes from the request's source file when its
 * data length is positive. On a 200 reply, parseResponse uses the Speech-Offset header to split
 * the body into GBK key=value text, parsed by parseQuery, and optional audio saved to a file. The
 * outcome is also stored on the request: maxResults becomes 0 on success or 1 on failure, and the
 * tag holds the response dump or error.
 */
package com.bramedor.yy.net;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

import com.bramedor.yy.storage.DeviceInfo;

public class ServerClient {

	/**
	 * 0 selects the test path in sendRequest; every other value uses the normal path.
	 */
	public static int serverMode = 1;
	/** 服务器地址的开头, 各请求的url由它拼成 */
	public static String serverAddress = "http://yy.examplecorp.example";
	public static final URLCodec urlCodec = new URLCodec("GBK");
	
	/**
	 * Stamps the app version code onto the request before posting it compressed.
	 */
	public static JsonResponse sendRequest(SearchRequest request){
	    
	    request.setVersion(String.valueOf(DeviceInfo.getVersionCode(request.getContext())));
	    
		if(serverMode == 0){
	        return ServerClient.postRequest(ServerClient.serverAddress + "/sdk_test", request, true);
		}else if(serverMode == 1){
	        return ServerClient.postRequest(ServerClient.serverAddress + "/sdk_rooter", request, true);
		}else{
	        return ServerClient.postRequest(ServerClient.serverAddress + "/sdk_rooter", request, true);
		}
	}
	/**
	 * postRequest请求
	 */
	public static JsonResponse postRequest(String url, SearchRequest request, boolean compress){
		// Returns null whenever the status is not 200 or any step throws; callers such as
		// uploadLogFile use that as the failure signal.
		int speechLength = request.getDataLength();
		HttpPost post = new HttpPost(url);
		DeflaterOutputStream dos = null;
		JsonResponse resp = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		HttpClient client = null;
		InputStream is = null;
		try{
			if(compress){
				// Only the query is deflated, with &cy=1 appended inside the compressed stream;
				// file bytes added below stay raw after the deflated block.
				byte[] input = PayloadEncoder.encodePayload(request.buildQuery().getBytes());
				dos = new DeflaterOutputStream(baos);
				dos.write(input);
				dos.write("&cy=1".getBytes());
				dos.flush();
				dos.close();
				dos = null;
			}else{
				baos.write(request.buildQuery().getBytes());
				baos.flush();
			}
			
			if(speechLength > 0){
				is = new FileInputStream(request.getSourceId());
				final int AUDIO_RECORD_BLOCK_SIZE = 1024;
				byte[] buffer=new byte[AUDIO_RECORD_BLOCK_SIZE];
				int len=-1;
				while ((len=is.read(buffer))!=-1) {
					baos.write(buffer,0,len);
					baos.flush();
				}
				is.close();
				is = null;
			}
			baos.close();
			byte[] data = baos.toByteArray();
			baos = null;
			
			client = new DefaultHttpClient();
			// Both the socket-read and connect timeouts are 7000 ms.
			client.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 7000);
			client.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 7000);
			client.getParams().setBooleanParameter("http.protocol.expect-continue", false);
			
			post.setHeader("User-Agent", "BrameDorYY");
			post.setHeader("Connection", "close");
			
			
			if(compress){
				post.setHeader("Compress", "zlib");
			}
			
			ByteArrayEntity entity = new ByteArrayEntity(data);
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) { // 正确返回了,获取Speech-Offset
				// A 200 reply without a Speech-Offset header throws here and takes the failure
				// path.
				int speechOffset = Integer.parseInt(response
						.getFirstHeader("Speech-Offset").getValue());
				boolean compression = false;
				Header compressHeader = response.getFirstHeader("Compress");
				if (compressHeader != null
						&& "zlib".equals(compressHeader.getValue())) {
					compression = true;
				}
				HttpEntity respEntity = response.getEntity();
				resp = parseResponse(respEntity, speechOffset, compression);
				request.maxResults = 0;
				request.setTag(resp.dump());
			} else {
				request.maxResults = 1;
				request.setTag("httpcode:"+statusCode);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			request.maxResults = 1;
			request.setTag(ex.getMessage());
		}finally{
			if(baos != null){
				try{
					baos.close();
				}catch(Exception ex){					
				}				
			}
			if(dos != null){
				try{
					dos.close();
				}catch(Exception ex){					
				}				
			}
			if(is != null){
				try{
					is.close();
				}catch(Exception ex){					
				}				
			}
			try{
				// client is still null if building the body failed; the resulting exception is
				// swallowed here.
				client.getConnectionManager().shutdown();
			}catch(Exception ex){					
			}
		}
		return resp;
	}
	
	
	/**
	 * With speechOffset > 0, the first speechOffset bytes of the stream (after inflating, when
	 * compressed) are the GBK parameter text. When speech_len is positive, the same stream, now
	 * positioned past them, is copied to a .wav file under AudioRecord, so the audio is exactly
	 * what the header read leaves unread. Otherwise the whole body is parameter text.
	 */
	public static JsonResponse parseResponse(HttpEntity entity, int speechOffset, boolean compress) throws IOException{
		JsonResponse resp = new JsonResponse();
		InputStream is = null;
		InflaterInputStream iis = null;
		BufferedReader br = null;
		FileOutputStream fs = null;
		try{
			if(speechOffset > 0){//有语音数据返回
				is = entity.getContent();
				byte[] bytes;
				if(compress){
					iis = new InflaterInputStream(is);
					bytes = readUpTo(iis, speechOffset);
				}else{
					bytes = readUpTo(is, speechOffset);
				}
				
				HashMap<String,String> m = parseQuery(new String(bytes, "GBK"));
				
				resp.setParams(m);
				
				if(resp.parseIntParam("speech_len", 0) > 0){
					// The file name uses the current time in milliseconds, so each saved reply
					// gets its own file.
					String speechPath = DeviceInfo.getExternalStoragePath()+"/AudioRecord/speech_"+System.currentTimeMillis()+".wav";
					fs = new FileOutputStream(speechPath);
					InputStream audio = compress ? iis : is;
					byte[] buffer=new byte[1024];
					int len=-1;
					while ((len=audio.read(buffer))!=-1) {
						fs.write(buffer, 0, len);
						fs.flush();
					}
					fs.close();
					resp.setSpeechPath(speechPath);
				}
			}else{
				if(compress){
					// readLine drops line breaks, so lines are joined directly before parsing.
					StringBuilder sb = new StringBuilder();
					iis = new InflaterInputStream(entity.getContent());
					br = new BufferedReader(new InputStreamReader(iis, "GBK"));
					String line = null;
					while((line=br.readLine())!=null){
						sb.append(line);
					}
					HashMap<String,String> m = parseQuery(sb.toString());					
					resp.setParams(m);
				}else{
					resp.setParams(parseQuery(EntityUtils.toString(entity, "GBK")));					
				}
			}
		}finally{
			if(br != null){
				try{
					br.close();
				}catch(Exception ex){
					
				}
				br = null;
			}
			if(fs != null){
				try{
					fs.close();
				}catch(Exception ex){
					
				}
				fs = null;
			}
			
			if(iis != null){
				try{
					iis.close();
				}catch(Exception ex){
					
				}
				iis = null;
			}
			if(is != null){
				try{
					is.close();
				}catch(Exception ex){
					
				}
				is = null;
			}
		}
		return resp;
	}
	
	/**
	 * Reads at most limit bytes, fewer if the stream ends first; e.g. limit 2500 takes chunks of
	 * up to 1024, 1024 and 452.
	 */
	private static byte[] readUpTo(InputStream in, int limit) throws IOException{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int remaining = limit;
		while(remaining > 0){
			int len = in.read(buffer, 0, Math.min(buffer.length, remaining));
			if(len == -1){
				break;
			}
			out.write(buffer, 0, len);
			remaining -= len;
		}
		return out.toByteArray();
	}
	
	/**
	 * Splits on '&' and each pair at its first '=', so a=1=2 gives key a and value 1=2. Pairs with
	 * no '=' or an empty key are skipped, a repeated key keeps its last value, and a value that
	 * fails to decode is left out; an empty string yields an empty map.
	 */
	public static HashMap<String,String> parseQuery(String s){
		String[] pairs = s.split("&");
		HashMap<String,String> ret = new HashMap<String,String>(pairs.length);
		for(int i=0; i<pairs.length; i++){
			String v = pairs[i];
			int pos = v.indexOf('=');
			if(pos > 0){
				String key = v.substring(0, pos);
				String value = v.substring(pos+1);
				try{
				    // xml, res_json and json are decoded as UTF-8; all other keys use the shared
				    // GBK codec.
				    if("xml".equals(key)){
				        ret.put(key, URLDecoder.decode(value, "UTF-8"));
				    }else if("res_json".equals(key)){
				        ret.put(key, URLDecoder.decode(value, "UTF-8"));				    
				    }else if("json".equals(key)){
                        ret.put(key, URLDecoder.decode(value, "UTF-8"));                    
                    }else{
                        try {
                            ret.put(key, urlCodec.decode(value));
                        } catch (DecoderException e) {
                            e.printStackTrace();
                        }
				    }
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	
}
