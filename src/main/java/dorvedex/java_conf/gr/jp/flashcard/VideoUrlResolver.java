/*
 * Fetches a video's info as a query string, parses it into a sorted key-value map, and reads
 * stream URLs or player fields out of it. loadVideoInfo must run first, because the other public
 * methods read params, and a missing key yields null, which makes them throw NullPointerException.
 * getStreamUrl falls back to scraping the watch page when the chosen value holds no http URL.
 * HttpFetcher performs the blocking GET for both requests.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.TreeMap;

public class VideoUrlResolver  {

	private TreeMap<String, String> params = new TreeMap<>();
	String videoId="";

	private void parseQuery(final String query) {
		try {
			String[] pairs = query.split("&");
			if(pairs.length < 1){
				return;
			}
			params.clear();

			for (String pair : pairs) {
				try {
					// Each pair is decoded before splitting on the first '=', so 'a=b%3Dc' yields
					// key a and value 'b=c'. A pair with no '=' maps to an empty value.
					String[] kv = URLDecoder.decode(pair,"UTF-8").split("=",2);
					if(kv.length == 2){
						params.put(kv[0],kv[1]);
					}else if(kv.length == 1){
						params.put(kv[0],"");
					}
				} catch (UnsupportedEncodingException e) {
					throw e;
				}
			}

		} catch (Throwable thrown) {
			// sneakyThrow passes the exception on unchecked, so callers receive it without a
			// throws clause.
			throw sneakyThrow(thrown);
		}
	}

	public String getStreamUrl(String key){
		String result = params.get(key);
		// If no piece starts with "url", the whole value is decoded and searched instead.
		String streams[] = result.split("&");
		for(String str:streams){
			if (str.startsWith("url")) {
				result = str;
				break;
			}
		}
		try {
			result = URLDecoder.decode(result, "UTF-8");
		}catch(UnsupportedEncodingException e){
			//do nothing
		}
		//有効なstreamのurlが取得できなかった場合、video_idを使って再度接続
		if(result.contains("http")){
			return result.substring(result.indexOf("http")).replaceFirst(",.*$","");
		}else{
			String watchHtmlUrl = "https://www.youtube.com/watch?v=" + videoId;
			HttpFetcher fetcher = new HttpFetcher();
			String response = null;
			try {
				response = fetcher.fetch(watchHtmlUrl, "GET", 10000);
				if(response != null) {
					String chunks[] = response.split("\\{");
					for(String str:chunks){
						// There is no break, so the last chunk that is a medium-quality mp4 with a
						// URL wins; its escaped slashes and ampersands are unescaped. No match, or
						// an IOException, returns the decoded value unchanged.
						if(str.contains("mimeType\\\":\\\"video\\/mp4") && str.contains("quality\\\":\\\"medium") && str.contains("http"))
							result = str.substring(str.indexOf("http")).replaceFirst("\\\\\".*$","").replace("\\/","/").replace("\\\\u0026","&");
					}
				}
			}catch(IOException e) {
				//do nothing
			}
		}
		return result;
	}
	public String extractPlayerValue(String itemName){
		String player_response = params.get("player_response");
		if(player_response.contains(itemName)){
			// Returns the text after the first itemName up to the next double quote. If no quote
			// follows, substring throws.
			int start = player_response.indexOf(itemName) + itemName.length();
			return player_response.substring(start,player_response.indexOf("\"",start));
		}else{
			return null;
		}
	}
	public void loadVideoInfo(String videoId) throws IOException {
		this.videoId = videoId;
		String urlStr = "https://www.youtube.com/get_video_info?&video_id=" + videoId ;
		String response = "";
		HttpFetcher fetcher = new HttpFetcher();
		response = fetcher.fetch(urlStr,"GET",10000);
		parseQuery(response);
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Erasure makes the cast unchecked, so a checked exception leaves without being declared;
		// the return type lets callers write throw.
		throw (T) thrown;
	}

	/**
	 * URLからデータを取得する
	 */
	public static class HttpFetcher {

		/**
		 * Reads until read returns -1, decoding each chunk of up to 1024 bytes as UTF-8.
		 */
		private String readStream(InputStream in) throws IOException {
			StringBuilder builder = new StringBuilder(8192);
			final byte[] buffer = new byte[1024];
			for (;;) {
				final int len = in.read(buffer);
				if (len < 0) {
					break;
				}
				builder.append(new String(buffer, 0, len,"UTF-8"));
			}
			return builder.toString();
		}

		public String fetch(final String urlString, final String method, int timeout) throws IOException {
			HttpURLConnection con = null;
			String resultString;
			try {
				final URL url = new URL(urlString);
				con = (HttpURLConnection) url.openConnection();
				// Only the connect timeout is set. The disconnect in finally runs even when
				// reading fails.
				con.setConnectTimeout(timeout);
				con.setRequestMethod(method);
				resultString = readStream(new BufferedInputStream(con.getInputStream()));
			} finally {
				if (con != null) {
					con.disconnect();
				}
			}
			return resultString;
		}
	}

}
