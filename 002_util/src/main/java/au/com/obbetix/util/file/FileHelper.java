package au.com.obbetix.util.file;

import java.net.URL;
import java.net.URLDecoder;

public class FileHelper {
	public static String getFilePath(Class clazz, String relativePath) throws Exception{
    	URL url = clazz.getResource(relativePath);
    	// Returns null when the resource cannot be found.
    	if (url==null){
    		return null;
    	}
        String filePath = url.getFile();
        // URL paths escape characters such as spaces as %20. Decoding gives a usable file path; a
        // literal plus is kept, since form decoding would turn it into a space.
        filePath = URLDecoder.decode(filePath.replace("+", "%2B"), "UTF-8");
        return filePath;
	}
}
