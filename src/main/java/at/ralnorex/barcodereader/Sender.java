/*
 * Posts form-encoded name/value lists over HTTP and keeps a retry queue of failed posts in the
 * activity's shared preferences. A failed post is stored as one string under its seconds
 * timestamp, using the name;value encoding below. After a later successful post, doLaterList
 * replays every stored key except the server setting and deletes each entry only once its own post
 * succeeds.
 */
package at.ralnorex.barcodereader;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Sender {

	public static final char seperator = ';';
	private BcRdrActivity act;

	public Sender(BcRdrActivity bcRdrActivity) {
		act = bcRdrActivity;
	}

	/**
	 * @return String body
	 * @throws Exception Konnte nicht posten
	 */
	public String sendParams(String post_url, List<NameValuePair> nameValuePairs) throws Exception {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(post_url);
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		// Execute HTTP Post Request
		HttpResponse response = httpclient.execute(httppost);
		// Only status 200 counts as success; any other status becomes an exception carrying the
		// body, and errors thrown by execute propagate unchanged.
		if (response.getStatusLine().getStatusCode() == 200)
			return EntityUtils.toString(response.getEntity());
		else
			throw new Exception("Konnte nicht posten.\n" + EntityUtils.toString(response.getEntity()));
	}

	public void addToLaterList(List<NameValuePair> nameValuePairs, String time) {
		SharedPreferences.Editor e = act.pref.edit();
		// Reusing an existing key replaces that entry, so two failures within the same second keep
		// only the later post.
		e.putString(time, pairsToString(nameValuePairs));
		e.commit();
	}

	/**
	 * schickt pending barcodes, nur wenn keine exception fliegt
	 */
	public void doLaterList(String url) {
		Map<String, ?> all = act.pref.getAll();
		SharedPreferences.Editor e = act.pref.edit();
		Set<String> set = all.keySet();

		try {
			// Each entry is removed and committed right after its post, so the first exception
			// ends the loop and leaves that entry and the rest queued for the next run.
			for (String key : set) {
				if (!BcRdrActivity.SERVER_KEY.equals(key)) {
					sendParams(url, StringToPairs((String) all.get(key)));
					e.remove(key);
					e.commit();
				}
			}
		} catch (Exception e1) {}
	}

	// name;value;name;value;...
	public String pairsToString(List<NameValuePair> li) {
		StringBuilder sb = new StringBuilder();
		// For example, imei=1 followed by action=send gives imei;1;action;send.
		for (NameValuePair nvp : li) {
			if (sb.length() > 0)
				sb.append(seperator);
			sb.append(nvp.getName());
			sb.append(seperator);
			sb.append(nvp.getValue());
		}
		return sb.toString();
	}

	public List<NameValuePair> StringToPairs(String pairString) {
		String[] split = pairString.split(String.valueOf(seperator));
		int len = split.length;
		List<NameValuePair> pairs = new ArrayList<NameValuePair>(len/2);
		// Reads tokens two at a time and ignores a last odd token; String.split drops trailing
		// empty tokens, so a final pair with an empty value loses its name too.
		for (int i=0; i<len/2; i++)
			pairs.add(new BasicNameValuePair(split[i*2], split[i*2+1]));
		return pairs;
	}

}
