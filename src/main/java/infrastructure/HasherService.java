package infrastructure;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * MD5 hash ring: the hash space is cut into ranges, each named by its upper bound (inclusive) and
 * held by one server "host:port".
 */
public class HasherService {
	private MessageDigest md5;
	private String myServerInfo;
	private String lowerHashBound;
	private String upperHashBound;

	public HasherService() throws NoSuchAlgorithmException {
		md5 = MessageDigest.getInstance("MD5");
	}

	// MD5 of the text as 32 lower-case hex digits
	public String getHash(String text) {
		return toHex(new BigInteger(1, md5.digest(text.getBytes(StandardCharsets.UTF_8))));
	}

	// Upper bounds of count equal ranges of the hash space, ascending; the last one is all f's
	public List<String> getUpperBoundHashRangeSorted(int count) {
		BigInteger size = BigInteger.ONE.shiftLeft(128);
		List<String> bounds = new ArrayList<String>();
		for (int i = 1; i <= count; i++) {
			BigInteger bound = size.multiply(BigInteger.valueOf(i)).divide(BigInteger.valueOf(count));
			bounds.add(toHex(bound.subtract(BigInteger.ONE)));
		}
		return bounds;
	}

	public void setMyServerInfo(String myServerInfo) {
		this.myServerInfo = myServerInfo;
	}

	// Maps each upper bound to its server, both lists joined by ";", and sets this server's own
	// range: above the previous upper bound, up to and including its own
	public Map<String, String> getHashing(String upperBounds, String serversInfo) {
		String[] bounds = upperBounds.split(";");
		String[] servers = serversInfo.split(";");
		Map<String, String> hashing = new TreeMap<String, String>();
		lowerHashBound = null;
		upperHashBound = null;
		for (int i = 0; i < bounds.length; i++) {
			hashing.put(bounds[i], servers[i]);
			if (servers[i].equals(myServerInfo)) {
				lowerHashBound = i > 0 ? bounds[i - 1] : null;
				upperHashBound = bounds[i];
			}
		}
		return hashing;
	}

	public String getUpperHashBound() {
		return upperHashBound;
	}

	public boolean isHashInRange(String hash) {
		return upperHashBound != null && hash.compareTo(upperHashBound) <= 0
				&& (lowerHashBound == null || hash.compareTo(lowerHashBound) > 0);
	}

	// The server whose range holds the key's hash
	public String getServerInfo(Map<String, String> hashing, String key) {
		Map.Entry<String, String> entry = new TreeMap<String, String>(hashing).ceilingEntry(getHash(key));
		return entry != null ? entry.getValue() : null;
	}

	private String toHex(BigInteger number) {
		return String.format("%032x", number);
	}
}
