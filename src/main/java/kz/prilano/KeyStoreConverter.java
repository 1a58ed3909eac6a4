/*
 * Converts each key file that the finder returns for a directory and extension into a PKCS#12 file
 * saved beside it. For each file, it builds a "tmp" file profile and loads a key store from that
 * profile. It then takes the serial number from the store's first alias object, exports it as
 * PKCS#12 under the same password, and writes the result with an "openssl_client_" prefix.
 */
package kz.prilano;

import java.io.File;
import java.security.KeyStore;
import java.security.Security;
import java.util.Enumeration;
import java.util.List;

import kz.prilano.file.FileFinder;
import kz.prilano.file.FileSystemFunctions;
import kz.prilano.functions.KeyStoreFunctions;
import kz.prilano.functions.PKCSFunctions;
import kz.prilano.functions.ProfileFunctions;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.tumarcsp.params.StoreObjectParam;

public class KeyStoreConverter {
	
	static {
		try {
			// The provider is registered at class load so it is present before any key store is
			// loaded; a failure is only printed.
			Security.addProvider(new GammaTechProvider());
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Static block. Exception :" + e.getMessage());
		}
	}
	
	public static void main(String[] args) {
		
		KeyStoreConverter binToP12Converter = new KeyStoreConverter();
		
		try {
			// All three arguments are required; otherwise usage is printed and nothing is
			// converted.
			if (args.length < 3) {
				System.out.println("use: <directoryPath> <fileExtension> <password>");
				return;
			}
			
			String directoryPath = args[0];
			String ext = args[1];
			String password = args[2];
			
			binToP12Converter.convert(directoryPath, ext, password);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    
    public KeyStoreConverter() {
    	
    }
    
    public void convert(String directoryPath, String ext, String password) throws Exception {
    	
        PKCSFunctions pkcsFunctions = new PKCSFunctions();
        ProfileFunctions profileFunctions = new ProfileFunctions();
        KeyStoreFunctions keyStoreFunctions = new KeyStoreFunctions();
        FileFinder fileFinder = new FileFinder();
        FileSystemFunctions fileSystemFunctions = new FileSystemFunctions();
        
    	List<File> fileList = fileFinder.find(directoryPath, ".*", ext);
    	
    	System.out.println("Files count: " + fileList.size());
    	
		for (File file : fileList) {
    		
			// Strips the extension and its dot, e.g. "key.bin" with ext "bin" gives "key", so ext
			// is expected without a leading dot.
			String name = file.getName().substring(0, file.getName().length() - ext.length() - 1);
    		String directory = file.getParent();
    		String profileName = "tmp";
    		
    		String profile = profileFunctions.createProfile(profileName, "file", 
    				name, password, directory, ext, ProfileFunctions.DEFAULT_ALG_EXCH,
    				ProfileFunctions.DEFAULT_ALG_SIGN);
    		
    		KeyStore keyStore = keyStoreFunctions.loadKeyStore(profile.getBytes(), 
    				KeyStoreFunctions.PROFILE, password);
    		
    		Enumeration en = keyStore.aliases();
    		
    		// Only the first alias is used, and it is cast to StoreObjectParam rather than read as
    		// a string; an empty store throws here and stops the remaining files.
    		StoreObjectParam prm = (StoreObjectParam) en.nextElement();

        	// The export looks the key up by the shared profile name "tmp", so each file's profile
        	// must be created just before its export.
        	byte[] pkcs12 = pkcsFunctions.exportPKCS12(profileName, password, prm.getSn(), 
        			password, true);
        	
        	// save file
        	fileSystemFunctions.saveData(pkcs12, directory + File.separator 
        			+ "openssl_client_" + file.getName()); 
    	}
    }

}
