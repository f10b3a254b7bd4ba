package utilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.torneren.Config;
import org.torneren.IOAssistance;

/**
 * Fetches the transcoding javascript files from the transcoding service.
 */
public class PanelFetchTranscodersAction 
{
	private Config config;
	
	/**
	 * Each name is fetched once and saved as name plus ".js", for example "slp1_deva.js".
	 */
	private String[] transcoders =
	{
		"slp1_deva", "slp1_roman", "roman_slp1", "deva_slp1"
	};
	
	/**
	 * Constructs the object.
	 */
	public PanelFetchTranscodersAction(Config config)
	{
		this.config = config;
				
	}
	
	/**
	 * Fetches the transcoding javascript files and saves
	 * them in the output directory on disk.
	 */
	public boolean doit()
	{
		try {
			String htmlDirectory = config.htmlDirectory;
			String scriptDirectory = htmlDirectory + "js/";
			
			// The first failure stops the loop and returns false. Files already written stay on
			// disk.
			for (String transcoder : transcoders) {
				byte[] b = getTranscoder(
						String.format(
						"http://localhost:8080/TranscodingService?name=%s",
						transcoder));
				
				// Service bytes are decoded as UTF-8 before being written.
				String s = new String(b,"UTF-8");
				BufferedWriter bw = IOAssistance.openWriter(scriptDirectory + transcoder + ".js");
				bw.write(s);
				bw.close();
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			return false;
		}		
		
		return true;
	}
	
	/**
	 * Gets information from an input stream associated with 
	 * a service query.
	 */
	private InputStream getConnectionInputStream(String query, int timeout)
		throws Exception
	{
		
		URL url = new URL(query);
		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		
		return conn.getInputStream();
	}
	
	/**
	 * Fetches the bytes from the transcoding service
	 */	
	private byte[] getTranscoder(String query)
		throws IOException
	{
		byte[] b = null;
		ArrayList<Byte> buffer = new ArrayList<Byte>();
		InputStream is = null;			

		// Up to two attempts per query. Only the last failure is thrown as an IOException.
		int maxTries = 2;
		for (int j=0; j < maxTries; j++) {
			try {
				// A failed try may have read part of the reply, so each try starts empty.
				buffer.clear();
				is = getConnectionInputStream(query,45000);
				int ch = 0;
				while ((ch = is.read()) != -1) {
					buffer.add((byte)ch);
				}
				
				b = new byte[buffer.size()];
				int i = 0;
				for (Byte bb : buffer) {
					b[i++] = (byte)bb;
				}

			
				is.close();
				return b;
				
			} catch (Exception ex) {
				if (is != null) {
					try { is.close(); } catch (Exception exx) {};
				}
				
				if (j == maxTries - 1)
				{//Give up on the last try
					throw new IOException(ex.getMessage());
				}
			}
		}
		
		// Reached only if maxTries is zero or less.
		return null;
	}

}
