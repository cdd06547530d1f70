/*
 * Obtains an OAuth access token with the client-credentials grant and caches it per client id in a
 * static map. getToken validates the four inputs and returns the cached token while its JWT exp
 * claim is still in the future. Otherwise it builds a TokenRequest and posts it through
 * sendRequest up to five times. sendRequest wraps the status and body in an HTTPResponse, and
 * getToken caches the access_token field of a 2xx body. The cache is shared by all callers in the
 * process and keyed only by client id, so a different scope or URL for the same client reuses the
 * cached token.
 */
package com.oblevan.api.oauth;

import com.oblevan.api.IntegrationPointFactory;
import com.oblevan.api.util.MKSLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class OAuthTokenGenerationHelper {

	private final static String JWT_RESOURCE="com.ptc.jwt.servlet.JWTTokenGenerationResource";
	/**
	 * Maps client id to the last non-blank access token received; entries are replaced but never
	 * removed.
	 */
	private static final Map<String,String> tokenCache = new HashMap<String, String>();
	private static MKSLogger apiLogger=IntegrationPointFactory.getLogger();
	
	/**
	 * Returns a non-blank access token or throws; blank inputs surface as
	 * IllegalArgumentException, and other failures are logged and rethrown.
	 */
	public static String getToken(String clientId, String clientSec, String scp,String url) throws Exception{
		apiLogger.message("API",10,"In OAuthTokenGenerationHelper.getToken() ");
		apiLogger.message("API",0,"OAUTH SCOPE :"+scp);
		apiLogger.message("API",0,"OAUTH TOKEN URL :"+url);
		
		String accessToken=null;
		try {
			validate(clientId, clientSec, scp,url);
			
			// The cache is consulted only after validation, so blank inputs fail even when a token
			// is cached; verifyTokenExpiry returns false for any token it cannot parse, which
			// forces a new request.
			if (tokenCache.containsKey(clientId) && verifyTokenExpiry(clientId)) {
					String tk=tokenCache.get(clientId);
					apiLogger.message("API",0,"Previous generated token is still valid");
					return tk;
			}
			apiLogger.message("API",0,"Processing for token generation");
			TokenRequest request = new TokenRequest(new URI(url),clientId, clientSec, scp); 
			
			HTTPResponse httpResponse=null;
			// Up to 5 attempts, pausing between failed ones
			for (int count=0; count < 5;) {				
				try {
					// A 2xx response breaks out before the sleep; any other status, a null
					// response or an exception uses up an attempt and a 500 ms pause, including
					// after the fifth failure.
					count++;
					httpResponse = sendRequest(request);
					if(httpResponse!=null) {
						int status = httpResponse.getStatusCode();
						String content = httpResponse.getContent();
						if (status >= 200 && status < 300) {
							break;
						}else {
							String errorCode=null;
							String errorDesc=null;
							try {
								// The error body is parsed only for logging; a null body becomes
								// an empty object, and unparseable content leaves both fields
								// null.
								JSONObject err = new JSONObject(content == null ? "{}" : content);
								errorCode=err.optString("error", null);
								errorDesc=err.optString("error_description", null);
							}catch (Exception e) {}
							apiLogger.message("ERROR",0,"Got error response in token generation try count :"+count+" Http status code:"+status +" error code : "+errorCode+" error Message : "+errorDesc);
						}
					}else {
						apiLogger.message("ERROR",0,"Got error response in token generation getting httpResponse null try count :"+count);
					}
				}catch (Exception e) {
					apiLogger.message("ERROR",0,"Exception during TokenGeneration try count :"+count+" error message : "+e.getMessage());
				}
				Thread.sleep(500);
			}
			
			// httpResponse holds the last response actually received: if the final attempt threw,
			// it still refers to an earlier attempt's response, and that response decides the
			// outcome.
			if(httpResponse!=null) {				
				int status = httpResponse.getStatusCode();
				String content = httpResponse.getContent();
				if (status >= 200 && status < 300) {					
					JSONObject success = new JSONObject(content==null?"{}":content);
					accessToken=success.optString("access_token", null);
					
					// A 2xx body without a non-blank access_token is not cached and ends in the
					// exception thrown below.
					if (accessToken != null && !accessToken.isBlank()) {
						tokenCache.put(clientId, accessToken);
					}
				} else {
					throw new Exception("Access Token is not generated. Please verify configured properties.");
				}
			}else {
				throw new Exception("Access Token is not generated. Please verify configured properties.");
			}
		}catch(IllegalArgumentException e) {
			apiLogger.message("ERROR",0,"Exception occurred during token generation : "+e.getMessage());
			throw e;
		}catch (Exception e) {
			apiLogger.message("ERROR",0,"Exception occurred during token generation : "+e.getMessage());
			throw e;
		}		
		
		 if (accessToken != null && !accessToken.isBlank()) {
		      return accessToken;
		    } else {
			  throw new Exception("Access Token is not generated. Please verify configured properties.");
		    }
	 }
	
	/**
	 * Sends one token request and returns its status and body without judging the status;
	 * connection and I/O errors propagate, and the connection is disconnected in every case.
	 */
	public static HTTPResponse sendRequest(TokenRequest request) throws Exception {		
		HttpURLConnection conn = null;
		try {
			URL endpoint = request.getTokenEndpoint().toURL();
			conn = (HttpURLConnection) endpoint.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");			
			
		  	// Basic auth header: Base64(client_id:client_secret)
			String basic = request.getClientId() + ":" + request.getClientSecret();
			// For client id a and secret b, the string a:b encodes to YTpi, giving the header
			// Basic YTpi.
			String basicEnc = Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8));
			conn.setRequestProperty("Authorization", "Basic " + basicEnc);
			
			// The scope is form-encoded, so a scope of read write is sent as scope=read+write.
			String body = "grant_type=client_credentials" + "&scope=" + URLEncoder.encode(request.getScope(), "UTF-8");
			byte[] payload = body.getBytes(StandardCharsets.UTF_8);	        
			// The declared length is the payload's byte count; writing more or fewer bytes than
			// this makes the connection fail.
			conn.setFixedLengthStreamingMode(payload.length);
			
			try (OutputStream os = conn.getOutputStream()) {
	            os.write(payload);
	        }
		
	        int status = conn.getResponseCode();
	        // Non-2xx bodies come from the error stream, which can be null, in which case readAll
	        // yields null content.
	        String content = readAll(status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream());
	        return new HTTPResponse(status, content);	        
		}finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
    }
	

	/**
	 * Reads the stream as UTF-8 and concatenates its lines with the line breaks dropped; a null
	 * stream gives null rather than an empty string.
	 */
	private static String readAll(InputStream is) throws Exception {
        if (is == null) {
			return null;
		}
        StringBuilder sb = new StringBuilder(256);
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        }
        return sb.toString();
    }
	
	/**
	 * Immutable holder for the four values sendRequest needs; it checks nothing itself, and
	 * getToken builds it only after validate passes.
	 */
	public static final class TokenRequest {
	    private final URI tokenEndpoint;
	    private final String clientId;
	    private final String clientSecret;
	    private final String scope;
	    public TokenRequest(URI tokenEndpoint, String clientId,
	                        String clientSecret, String scope) {
	      this.tokenEndpoint = tokenEndpoint;
	      this.clientId = clientId;
	      this.clientSecret = clientSecret;
	      this.scope = scope;
	    }
	    public URI getTokenEndpoint() { 
	    	return tokenEndpoint; 
	    }
	    public String getClientId() { 
	    	return clientId; 
	    }
	    public String getClientSecret() { 
	    	return clientSecret; 
	    }
	    public String getScope() { 
	    	return scope; 
	    }
	  }

	  /**
	   * Status code and body of one token request; content is null when no readable body stream
	   * was available.
	   */
	  public static final class HTTPResponse {
	    private final int statusCode;
	    private final String content;
	    public HTTPResponse(int statusCode, String content) {
	      this.statusCode = statusCode;
	      this.content = content;
	    }
	    public int getStatusCode() { 
	    	return statusCode; 
	    }
	    public String getContent() { 
	    	return content; 
	    }
	  }
	
	/**
	 * Checks the inputs in a fixed order and throws on the first null or whitespace-only one, so
	 * only that first failure is logged and reported.
	 */
	private static void validate(String clientId, String clientSec, String scp,String url) {
		if (clientId == null || ("").equals(clientId.trim())) {
			apiLogger.message("ERROR",0,"Validation failure : Client Id must not be null or Empty String.");
			throw new IllegalArgumentException("Validation failure : Client Id must not be null or Empty String.");
		}
		if (clientSec == null || ("").equals(clientSec.trim())) {
			apiLogger.message("ERROR",0,"Validation failure : Client Secret must not be null or Empty String.");
			throw new IllegalArgumentException("Validation failure : Client Secret must not be null or Empty String.");
		}
		if (scp == null || ("").equals(scp.trim())) {
			apiLogger.message("ERROR",0,"Validation failure : Scope must not be null or Empty String.");
			throw new IllegalArgumentException("Validation failure : Scope must not be null or Empty String.");
		}
		if (url == null || ("").equals(url.trim())) {
			apiLogger.message("ERROR",0,"Validation failure : Token Url must not be null or Empty String.");
			throw new IllegalArgumentException("Validation failure : Token Url must not be null or Empty String.");
		}
	}
	
	/**
	 * Decides whether the cached token for clientId is still usable from the exp claim in its JWT
	 * payload; every failure path returns false.
	 */
	private static boolean verifyTokenExpiry(String clientId) {		
		try {
			String accessToken=tokenCache.get(clientId);
			if(accessToken==null || accessToken.isBlank())return false;
			
			// A token of the form header.payload.signature splits into three parts, and the second
			// is decoded with the URL-safe Base64 decoder; a token with no dot throws, which the
			// catch turns into false.
			String[] parts = accessToken.split("\\.");
		    if (parts.length < 2) {
				throw new IllegalArgumentException("Not a JWT access token.");
		    }
		    String payloadJson = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
		    JSONObject payload = new JSONObject(payloadJson);

		    // optString returns an empty string for a missing claim, which Long.valueOf rejects,
		    // so a token lacking iat or exp is treated as expired even though iat is only logged.
		    long issueTime=Long.valueOf(payload.optString("iat"));
		    long expTimeInSecond=Long.valueOf(payload.optString("exp"));
		    
		    if (expTimeInSecond <= 0) {
		        throw new IllegalArgumentException("Token does not contain exp claim.");
		    }
		    	    
		    // Both instants are converted to the default zone to compare with LocalDateTime.now in
		    // that same zone; isBefore is strict, so a token expiring at exactly the current time
		    // counts as expired.
		    LocalDateTime tokenIssueTime = (issueTime > 0) ? LocalDateTime.ofInstant(Instant.ofEpochSecond(issueTime), TimeZone.getDefault().toZoneId()) : null;
		    LocalDateTime tokenExpTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(expTimeInSecond), TimeZone.getDefault().toZoneId());
		    LocalDateTime currentTime=LocalDateTime.now();
		    apiLogger.message("API",0,"Token issuer time:"+tokenIssueTime+" Token Expiry Time"+tokenExpTime);
		    apiLogger.message("API",0,"Current time:"+currentTime);
		    return currentTime.isBefore(tokenExpTime);
			
		}catch (Exception e) {
			System.out.println(e);
			apiLogger.message("ERROR",0,"Exception while verifying token expiry :"+e.getMessage());
		}
		return false;
	}
}
