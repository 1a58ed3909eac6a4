package kz.prilano;

import java.io.File;
import java.nio.charset.Charset;
import java.security.Security;
import java.util.List;
import java.util.Map;

import javax.swing.JApplet;

import kz.prilano.file.FileFinder;
import kz.prilano.file.FileSystemFunctions;
import kz.prilano.functions.CSPInfoFunctions;
import kz.prilano.functions.InfoFunctions;
import kz.prilano.functions.InstanceFunctions;
import kz.prilano.functions.KeyStoreFunctions;
import kz.prilano.functions.OCSPFunctions;
import kz.prilano.functions.PKCSFunctions;
import kz.prilano.functions.ProfileFunctions;
import kz.prilano.functions.SignatureFunctions;
import kz.prilano.functions.TSPFunctions;
import kz.prilano.functions.VerifyFunctions;
import kz.prilano.functions.XMLFunctions;
import kz.prilano.jce.provider.GammaTechProvider;
import org.bouncycastle.tsp.TimeStampRequest;
import kz.prilano.util.encoders.Base64;
import kz.prilano.xmldsig.JCPXMLDSigInit;

public class TumarCSP extends JApplet{
	private static GammaTechProvider gammaTechProvider = null;
	private static final long serialVersionUID = -5658473811816316822L;
	private String lastError = "";
	private ProfileFunctions profileFunctions = null; 
	private PKCSFunctions pkcsFunctions = null;
	private FileSystemFunctions fileSystemFunctions = null;
	private FileFinder fileFinder = null;
	private XMLFunctions xmlFunctions = null;
	private TSPFunctions tspFunctions = null;
	private OCSPFunctions ocspFunctions = null;
	private KeyStoreFunctions keyStoreFunctions = null;
	private VerifyFunctions verifyFunctions = null;
	private CSPInfoFunctions cspInfoFunctions = null;
	private InfoFunctions infoFunctions = null;
	private SignatureFunctions signatureFunctions = null;
	
	public static final int PROVIDER_NOT_LOADED = 0;
	public static final int PROVIDER_LOADED = 1;
	public static final int PROVIDER_UNKNOWN_STATE = 2;
	
	private static final String PROVIDER_NOT_LOADED_DESCRIPTION_EN = "TumarCSP provider is not loaded in applet. Please, verify that TumarCSP provider is installed on your operating system " +
    		"and verify that TumarCSP provider setted in the environment variable PATH(for Windows), LD_LIBRARY_PATH(for *nix), LD_LIBRARY_PATH_64(for *nix), SHLIB_PATH(for *nix)";
    
	private static final String PROVIDER_NOT_LOADED_DESCRIPTION_RU = "Криптопровайдер TumarCSP не был загружен апплетом. Пожалуйста, проверьте что криптопровайдер TumarCSP установлен " +
    		"в вашей операционной системе, и что путь к нему прописан в переменной окружения PATH(для Windows), LD_LIBRARY_PATH(для *nix), LD_LIBRARY_PATH_64(для *nix), SHLIB_PATH(для *nix)";
    
	private static final String PROVIDER_NOT_LOADED_DESCRIPTION_KZ = "KZ Криптопровайдер TumarCSP не был загружен апплетом. Пожалуйста, проверьте что криптопровайдер TumarCSP установлен " +
    		"в вашей операционной системе, и что путь к нему прописан в переменной окружения PATH(для Windows), LD_LIBRARY_PATH(для *nix), LD_LIBRARY_PATH_64(для *nix), SHLIB_PATH(для *nix)";
	
	private static final String PROVIDER_LOADED_DESCRIPTION_EN = "TumarCSP provider loaded";
    
	private static final String PROVIDER_LOADED_DESCRIPTION_RU = "Криптопровайдер TumarCSP загружен";
    
	private static final String PROVIDER_LOADED_DESCRIPTION_KZ = "KZ Криптопровайдер TumarCSP загружен";
    
	private static final String PROVIDER_UNKNOWN_STATE_DESCRIPTION_EN = "TumarCSP Provider state is unknown. Please, try to load TumarCSP provider.";
    
	private static final String PROVIDER_UNKNOWN_STATE_DESCRIPTION_RU = "Состояние криптопровайдера TumarCSP неизвестно. Пожалуйста, попробуйте загрузить криптопровайдер TumarCSP";
    
	private static final String PROVIDER_UNKNOWN_STATE_DESCRIPTION_KZ = "KZ Состояние криптопровайдера TumarCSP неизвестно. Пожалуйста, попробуйте загрузить криптопровайдер TumarCSP";
	
	public static final String[] PROVIDER_STATES_DESCRIPTIONS_EN = new String[]{PROVIDER_NOT_LOADED_DESCRIPTION_EN,
    																   PROVIDER_LOADED_DESCRIPTION_EN, 
    																   PROVIDER_UNKNOWN_STATE_DESCRIPTION_EN
    																   };
	public static final String[] PROVIDER_STATES_DESCRIPTIONS_RU = new String[]{PROVIDER_NOT_LOADED_DESCRIPTION_RU,
        															   PROVIDER_LOADED_DESCRIPTION_RU,
        															   PROVIDER_UNKNOWN_STATE_DESCRIPTION_RU
        															  };
	public static final String[] PROVIDER_STATES_DESCRIPTIONS_KZ = new String[]{PROVIDER_NOT_LOADED_DESCRIPTION_KZ,
		  	   																	PROVIDER_LOADED_DESCRIPTION_KZ,
		  	   																	PROVIDER_UNKNOWN_STATE_DESCRIPTION_KZ
		  	   																	};
	 public static Integer providerState = PROVIDER_UNKNOWN_STATE;
	 public static final int PROVIDER_STATE = 0;
	 public static final int PROVIDER_STATE_DESCRIPTION = 1;
	
	 public static final int STRING = 0;
	 public static final int FILE_NAME = 1;
	 
	 // 0 - English, 1 - Russian, 2 - Kazakh
	 private int appletLocale = InfoFunctions.RU;
	 
	 public void init(){
	    System.out.println("Applet loading...");
	    loadProvider();
	    System.out.println("Applet loaded");
	 }
	 
	 public void destroy(){
	    System.out.println("Applet unloading...");
		unloadProvider();
	    System.out.println("Applet unloaded");
	 }
	
	 private static void loadProvider(){
		try{
			if (!providerState.equals(PROVIDER_LOADED)){
    			gammaTechProvider = new GammaTechProvider();
				Security.addProvider(gammaTechProvider);
				JCPXMLDSigInit.init();
				providerState = PROVIDER_LOADED;
			}
		}
		catch (Throwable t){
			t.printStackTrace();
			providerState = PROVIDER_NOT_LOADED;
		}
	}
	
	private static void unloadProvider(){
		try{
			if (providerState.equals(PROVIDER_LOADED)){
    			Security.removeProvider(GammaTechProvider.PROVIDER_NAME);
    			gammaTechProvider = null;
				providerState = PROVIDER_UNKNOWN_STATE;
			}
			providerState = PROVIDER_UNKNOWN_STATE;
		}
		catch (Throwable t){
			t.printStackTrace();
			providerState = PROVIDER_UNKNOWN_STATE;
		}
	}
	
	private Object getProviderLoadInformation(int parameter, int locale) throws Exception{
		 switch (parameter){
		 		case (PROVIDER_STATE):
		 				return providerState;
		 		case (PROVIDER_STATE_DESCRIPTION):
		 				switch (locale){
				    		case InfoFunctions.EN:
				    			return PROVIDER_STATES_DESCRIPTIONS_EN[providerState];
				    		case InfoFunctions.RU:
				    			return PROVIDER_STATES_DESCRIPTIONS_RU[providerState];
				    		case InfoFunctions.KZ:
				    			return PROVIDER_STATES_DESCRIPTIONS_KZ[providerState];
				    		default: throw new IllegalArgumentException("Wrong locale type. Illegal argument: " + locale);
		 				}
				default: throw new Exception("Provider state bad param: " + parameter);
		 }
		 
	}
	
	public TumarCSP()
    {
    	profileFunctions = new ProfileFunctions();
    	pkcsFunctions = new PKCSFunctions();
    	fileSystemFunctions = new FileSystemFunctions();
    	xmlFunctions = new XMLFunctions();
    	tspFunctions = new TSPFunctions();
    	ocspFunctions = new OCSPFunctions();
    	keyStoreFunctions = new KeyStoreFunctions();
    	verifyFunctions = new VerifyFunctions();
    	cspInfoFunctions = new CSPInfoFunctions();
    	infoFunctions = new InfoFunctions(); 
    	signatureFunctions = new SignatureFunctions();
    	fileFinder = new FileFinder();
    };
    
    /**
    * Метод используется для проверки загрузки провайдра.
    * Проверщяет загружен ли провайдер и если нет, возвращает сообщение, содержащее данную информацию, а так же возвращает false.
    * Если провайдер загружен верно - возвращается значение true.
    * Сообщение выводится на языке, установленном в апплете.
    * 
    * @return boolean
    */
    public Boolean isProviderLoaded(){
    	try{
    		if (!((Integer)getProviderLoadInformation(PROVIDER_STATE, appletLocale)).equals(PROVIDER_LOADED)){
    			try{
    				lastError = infoFunctions.getReadableInfo((String)getProviderLoadInformation(PROVIDER_STATE_DESCRIPTION, appletLocale), appletLocale);
    			}
    			catch (Exception ex){
    				lastError = (String)getProviderLoadInformation(PROVIDER_STATE_DESCRIPTION, appletLocale);
    			}
    			return false;
    		}
    		return true;	
    	}	
    	catch (Throwable t){
    		createMessage(t);
    		return false;
    	}
    }

    /**
    * Метод используется для получения имени профиля по имени файла с ключевой информацией (по параметрам ключа, оид используемого алгоритма).
    * Методу передаются имя файла с пакетом ключевой информации и флаг, указывающий, отрезать ли расширение .bsc или .bfi.
    * При ошибках возвращается null. При удачном исполнении - возвращается имя профиля.
    * 
    * @param fileName
    * @param cutIfFilePathPresent
    * @return String
    */
    public String getProfileName(String fileName, boolean cutIfFilePathPresent){
        	try{
        		if (!isProviderLoaded())
        			return null;
        		lastError = "";
        		return profileFunctions.getProfileName(fileName, cutIfFilePathPresent);
        	} 
        	catch(Throwable t) {
        		createMessage(t);
        		return null;
        	}
    }


    /**
    * Метод используется для генерации ключевой информации на криптографическом устройстве, а так же для формирования запроса на получение cертификата.
    * Методу передаются стандартные реквизиты .dn файла в виде строки, .cert.template файл в виде строки, имя профиля, пароль,
    * оид алгоритма, код устройства для записи контейнера, а так же путь к хранилищу
    * При удачном исполнении возвращается строка в Base64 представлении.
    * При неудачном исполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param DN
    * @param certificateTemplate
    * @param profileName
    * @param password
    * @param algorithmOID
    * @param deviceCode
    * @param path
    * @return String
    */
    public String genKeyAndGetPKCS10(String DN, String certificateTemplate, String profileName, String password, 
    									String algorithmOID, String deviceCode, String path){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	        lastError = "";
    		System.out.println("dn: " + DN);
    		System.out.println("certTemplate: " + certificateTemplate);
    		System.out.println("profile: " + profileName);
    		System.out.println("algOid: " + algorithmOID);
    		System.out.println("dev: " + deviceCode);
    		System.out.println("param: " + path);
    		
	    	return pkcsFunctions.genKeyAndGetPKCS10(DN, certificateTemplate, profileName, 
	    											password, algorithmOID, deviceCode, path);
	     } 
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }
    
    /**
    * Метод используется для получения массива, в виде строки, имен всех доступных профилей.
    * В качестве разделителя имен используется разделитель.
    * При удачном исполнении возвращается массив имен.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param delimiter
    * @return String
    */
    public String getProfileNames(String delimiter){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	        lastError = "";
	    	List<String> profiles = profileFunctions.getProfiles();
	    	StringBuffer sb = new StringBuffer();
	    	for(String s: profiles){
	    		sb.append(s).append(delimiter);
	    	}
	        if (sb.length() > 0)
	        	sb.setLength(sb.length() - delimiter.length());
	        return sb.toString();
	     }
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }

    /**
    * Метод используется для создания нового профиля.
    * Методу передается имя профиля, который нужно создать, код устройства не котором хранится ключевая информация,
    * имя драйвера, пароль, путь к хранилищу, параметр, специфичный для драйвера (для файла - расширение),
    * а так же два параметра типа int, которые хранят в себе коды алгоритмов
    * При удачном исполнении - возвращается строка с описанием созданного профиля.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param profileName
    * @param deviceCode
    * @param driverName
    * @param password
    * @param path
    * @param driverSpecific
    * @param exchAlgCode
    * @param signAlgCode
    * @return String
    */
    public String createProfile(String profileName, String deviceCode, String driverName, String password, 
    									String path, String driverSpecific, int exchAlgCode, int signAlgCode){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	        lastError = "";
	        password = (password == null ? "" : password);
    		System.out.println("name: " + profileName);
    		System.out.println("dev: " + deviceCode);
    		System.out.println("user: " + driverName);
    		System.out.println("param: " + path);
    		System.out.println("cont: " + driverSpecific);
    		System.out.println("algExch: " + exchAlgCode);
    		System.out.println("algSign: " + signAlgCode);
	    	return profileFunctions.createProfile(profileName, deviceCode, 
						    						driverName, password,
						    						path, 
						    						driverSpecific, exchAlgCode, 
						    						signAlgCode);
	     } catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }
    
    /**
    * Метод используется для создания нового профиля.
    * Методу передается имя профиля, который нужно создать, код устройства не котором хранится ключевая информация,
    * пароль и путь к хранилищу
    * При удачном исполнении - возвращается строка с описанием созданного профиля.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param profileName
    * @param deviceCode
    * @param password
    * @param path
    * @return String
    */
    public String createProfile(String profileName, String deviceCode, String password, String path){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	        password = (password == null ? "" : password);
    		System.out.println("name: " + profileName);
    		System.out.println("dev: " + deviceCode);
    		System.out.println("param: " + path);
    		lastError = "";
	    	return profileFunctions.createProfile(profileName, deviceCode, password, path);
	     } 
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }
    
    /**
    * Метод используется для проверки наличия профиля.
    * Методу передается имя профиля.
    * При удачном исполнении - возвращается значение true, если профиль существует,
    * и значение false, если профиль не найден.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param profileName
    * @return boolean
    */
    public Boolean isProfileExists(String profileName){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	        lastError = "";
	        return profileFunctions.isProfileExists(profileName);
	     } 
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }

    /**
    * Метод используется для создания файла.
    * Методу передается имя файла.
    * При удачном исполнении возвращается значение true.
    * При неудачном выполнении возвращается null, если файл не был создан и необходимо проверить ошибку.
    * 
    * @param fileName
    * @return boolean
    */
    public Boolean createFile(String fileName){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	        lastError = "";
	        return fileSystemFunctions.createFile(fileName);
	     } 
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }

    
    /**
    * Метод используется для получения пути "по умолчанию" для хранения файлов с пакетом ключевой информации.
    * Если файл с ключевой информацией хранится не по этому пути, то необходимо использовать полный путь к нему.
    * При удачном исполнении возвращается файл - значение пути.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @return String
    */
    public String getDefaultFileaAbPath(){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	    	 lastError = "";
	    	 return fileSystemFunctions.getKeysPath();
	     } 
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }

    
    /**
    * Метод используется для получения пути к "Домашней папке пользователя"
    * При удачном исполнении возвращается строка - значение пути.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @return String
    */
    public String getUserHomePath(){
	     try{
	    	 if (!isProviderLoaded())
		            return null;
	    	 lastError = "";
	    	 return fileSystemFunctions.getUserHomePath();
	     } 
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }
    
    /**
    * Метод используется для получения второго пути "по умолчанию" для хранения файлов с пакетом ключевой информации.
    * Если файл с ключевой информацией хранится не по этому пути, то необходимо использовать полный путь к нему.
    * При удачном исполнении возвращается значение пути.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @return String
    */
    public String getSecondKeysPath(){
	     try{
	    	 if (!isProviderLoaded())
		            return null;
	    	 lastError = "";
	    	 return fileSystemFunctions.getSecondKeysPath();
	     } 
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }

    
    /**
    * Метод используется для импортирования сертификата и создания соответствующей записи в профиле. 
    * Методу передаются данные сертификата в виде строки в Base64, имя профиля и пароль;
    * тип контейнера используется фиксированный.
    * При удачном исполнении возвращается значение true.
    * При неудачном выполнении возвращается false и необходимо проверить ошибку.
    * 
    * @param certificate
    * @param profileName
    * @param password
    * @return boolean
    */
    public boolean importPKCS7(String certificate, String profileName, String password){
	     try{
	    	if (!isProviderLoaded())
	                return false;
	    	lastError = "";
    	 	return pkcsFunctions.importPKCS7(Base64.decode(certificate.getBytes()), profileName, password, 26);
	     } 
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return false;
	     }
    }

    /**
    * Метод используется для импортирования сертификата и создания соответствующей записи в профиле.
    * Методу передаются данные сертификата в виде строки в Base64,
    * имя профиля, пароль и код устанавливаемого параметра ключа (26 - сертификат пользователя, 68 - корневой сертификат).
    * При удачном исполнении возвращается значение true.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param certificate
    * @param profileName
    * @param password
    * @param keyParamType
    * @return boolean
    */
    public Boolean importPKCS7(String certificate, String profileName, String password, int keyParamType){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	    	lastError = "";
    	 	return pkcsFunctions.importPKCS7(Base64.decode(certificate.getBytes()), profileName, password, keyParamType);
	     } 
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }

    
    /**
    * Метод используется для перевода ожидающих активации ключей профиля в состояние active.
    * Метод принимает в качестве аргументов имя профиля и пароль.
    * При удачном исполнении возвращается значение true.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param profileName
    * @param password
    * @return boolean
    */
    public Boolean setKeysActiveState(String profileName, String password){
	     try{
	    	 if (!isProviderLoaded())
		            return null;
	    	lastError = "";
	    	keyStoreFunctions.setKeysActiveState(profileName, password );
	    	return true;
	     } 
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }

    /**
    * Метод используется для формирования подписи под сообщением
    * Методу передается сообщение, DN или часть DN владельца сертификата, имя профиля,
    * пароль, оид алгоритма, а так же флаг, указывающий на то, будет ли сообщение подписано в attached или detached виде
    * При удачном исполнении возвращается подпись, преобразованная к Base64.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param message
    * @param cn
    * @param profileName
    * @param password
    * @param algorithmOID
    * @param isDetached
    * @return String
    */
    public String signString(String message, String cn, String profileName, String password, 
    								String algorithmOID, boolean isDetached){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	        lastError = "";
    		byte[] signature = pkcsFunctions.createPKCS7(message.getBytes(), cn, true, profileName, 
														password, algorithmOID, isDetached);
    		return new String(Base64.encode(signature));
	     } catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }

    /**
    * Метод используется для формирования подписи под сообщением.
    * Методу передается сообщение(представленое в виде строки, или в виде пути к файлу), способ задания сообщения(строка, или путь к файлу), кодировка сообщения, 
    * DN или часть DN владельца сертификата, флаг, указывающий, что задана часть DN, имя профиля, пароль, оид алгоритма, а так же флаг, указывающий на то, 
    * будет ли сообщение подписано в attached или detached виде
    * При удачном исполнении возвращается подпись, преобразованная к Base64.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param message
    * @param messageType
    * @param messageEncoding
    * @param cn
    * @param isPartDn
    * @param profileName
    * @param password
    * @param algorithmOID
    * @param isDetached
    * @return String
    */
    public String createPKCS7(String message, int messageType, String messageEncoding, String cn, 
												boolean isPartDn, String profileName, String password,
												String algorithmOID, boolean isDetached){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	    	lastError = "";
	    	byte[] messageBytes = null;
	        switch (messageType){
	        	case (STRING):	
	        					if (messageEncoding == null || messageEncoding.trim().equals("")){
	        						messageBytes = message.getBytes();
	        					}
	        					else{
	        						messageBytes = message.getBytes(messageEncoding);
	        					}
	        					break;
	        	case (FILE_NAME): messageBytes = fileSystemFunctions.readData(message);
	        					break;
	        	default: throw new IllegalArgumentException("Illegal argument: " + messageType);
	        }
	    	byte[] signature = pkcsFunctions.createPKCS7(messageBytes, cn, isPartDn, profileName, password, algorithmOID, isDetached);
	    	return new String(Base64.encode(signature));
	     } catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }

    /**
    * Метод используется для формирования подписи под сообщением и возвращается подпись - представленная в виде строки в Base64
    * Методу передается сообщение, способ задания сообщения, имя профиля, пароль, серийный номер ключа, флаг, 
    * указывающий на то, будет ли сообщение подписано в attached или detached виде, а так же кодировка сообщения
    * При удачном исполнении возвращается подпись, преобразованная к Base64.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param message
    * @param messageType
    * @param profileName
    * @param password
    * @param serialNumber
    * @param isDetached
    * @param messageEncoding
    * @return String
    */
    public String createPKCS7(String message, int messageType, String profileName, 
												String password, String serialNumber,
												boolean isDetached, String messageEncoding){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	    	lastError = "";
	    	byte[] messageBytes = null;
	        switch (messageType){
	        	case (STRING): 
	        					if (messageEncoding == null || messageEncoding.trim().equals("")){
	        						messageBytes = message.getBytes();
	        					} else {
	        						messageBytes = message.getBytes(messageEncoding);
	        					}
	        					break;
	        	case (FILE_NAME): messageBytes = fileSystemFunctions.readData(message);
	        					break;
	        	default: throw new IllegalArgumentException("Illegal argument: " + messageType);
	        }
    		byte[] signature = pkcsFunctions.createPKCS7(messageBytes, profileName, password, serialNumber, isDetached);
    		return new String(Base64.encode(signature));
	     } catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }

    
    /**
    * Метод используется для проверки подписи под сообщением.
    * Методу передается сообщение и подпись в Base64.
    * При удачном исполнении возвращается значение true.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param message
    * @param signature
    * @return boolean
    */
    public Boolean verifyString(String message, String signature){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	    	lastError = "";
	    	byte[] messageBytes = null;
	    	if (message != null)
	    		messageBytes = message.getBytes();
	        return pkcsFunctions.verifyPKCS7(messageBytes, Base64.decode(signature.getBytes()));
	     } 
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }

    /**
    * Метод используется для проверки подписи под сообщением.
    * Методу передаются само сообщение в виде строки, подпись в Base64, кодировка сообщения.
    * При удачном исполнении возвращается значение true.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param message
    * @param signature
    * @param messageEncoding
    * @return boolean
    */
    public Boolean verifyPKCS7(String message, String signature, String messageEncoding){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	        lastError = "";
	    	byte[] messageBytes = null;
	    	if (message != null){
	    		if (messageEncoding != null && !messageEncoding.trim().equals("")){	
	    			messageBytes = message.getBytes(messageEncoding);
	    		} else {
	    			messageBytes = message.getBytes();
	    		}
	    	}
	        byte[] signatureBytes = Base64.decode(signature.getBytes());
	        return pkcsFunctions.verifyPKCS7(messageBytes, signatureBytes);
	    } catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	    }
    }

    /**
    * Метод используется для проверки подписи под сообщением.
    * Методу передаются сообщение и подпись(первое и второе вхождения соответственно). Они могут представлятся строкой (подпись - в Base64) или путем к файлу с данными.
    * При удачном исполнении возвращается значение true.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param message
    * @param messageType
    * @param signature
    * @param signatureType
    * @param messageEncoding
    * @return boolean
    */
    public Boolean verifyPKCS7(String message, int messageType, String signature, int signatureType, String messageEncoding){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	    	lastError = "";
	    	byte[] messageBytes = null;
	    	if (message != null){
	    		switch (messageType){
		        	case (STRING): 	
	        						if (messageEncoding != null && !messageEncoding.trim().equals("")){	
	        							messageBytes = message.getBytes(messageEncoding);
	        						} else {
	        							messageBytes = message.getBytes();
	        						}
		        					break;
		        	case (FILE_NAME): messageBytes = fileSystemFunctions.readData(message);
		        					break;
		        	default: throw new IllegalArgumentException("Data. Illegal argument: " + messageType);
		        }
	    	}
	    	byte[] signatureBytes = null;
	    	if (signature != null){
	    		switch (signatureType){
	        		case (STRING): signatureBytes = Base64.decode(signature.getBytes());
	        					 	break;
	        		case (FILE_NAME): signatureBytes = fileSystemFunctions.readData(signature);
	        						break;
	        		default: throw new IllegalArgumentException("Signed data. Illegal argument: " + signatureType);
	        	}
	    	}
	    	return pkcsFunctions.verifyPKCS7(messageBytes, signatureBytes); 
	    	
	     }
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }

    /**
    * Метод используется для формирования подписи под XML документом.
    * Методу передается XML документ, кодировка документа, DN или часть DN владельца сертификата,
    * флаг, указывающий, что задана часть DN, имя профиля, пароль, оид алгоритма
    * При удачном исполнении возвращается подписанный XML документ
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param xmlDocument
    * @param encoding
    * @param cn
    * @param isPartDn
    * @param profileName
    * @param password
    * @param algorithmOID
    * @return String
    */
    public String createXMLDSig(String xmlDocument, String encoding, String cn, boolean isPartDn, String profileName, 
    											String password, String algorithmOID){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	    	lastError = "";
	        return xmlFunctions.signXmlDS(xmlDocument, encoding, cn, isPartDn, profileName, password, algorithmOID);
	     } catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }

    /**
    * Метод используется для формирования подписи под XML документом в кодировке UTF-8.
    * Методу передается XML документ, часть DN владельца сертификата, имя профиля, пароль,
    * оид алгоритма
    * При удачном исполнении возвращается подписанный XML документ
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param xmlDocument
    * @param cn
    * @param profileName
    * @param password
    * @param algorithmOID
    * @return String
    */
    public String signXmlDS(String xmlDocument, String cn, String profileName, String password, 
			String algorithmOID){
    			try{
    				if (!isProviderLoaded())
    					return null;
    				lastError = "";
    				return xmlFunctions.signXmlDS(xmlDocument, "UTF-8", cn, true, profileName, password, algorithmOID);
    			} 
    			catch(Throwable t){
    				createMessage(t);
    				return null;
    			}
    }

    /**
    * Метод используется для формирования подписи под XML документом.
    * Методу передается XML документ (представленный в виде строки или как путь к файлу), способ задания документа, кодировка,
    * имя профиля, пароль, серийный номер ключа
    * При удачном исполнении возвращается подписанный XML документ
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param xmlDocument
    * @param documentType
    * @param encoding
    * @param profileName
    * @param password
    * @param serialNumber
    * @return String
    */
    public String createXMLDSig(String xmlDocument, int documentType, String encoding, String profileName, 
    											String password, String serialNumber){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	    	lastError = "";
	    	switch (documentType){
	    		case (STRING): break;
	    		case (FILE_NAME): byte[] data = fileSystemFunctions.readData(xmlDocument);
	    							xmlDocument = new String(data, encoding);
	    							break;
	    		default: throw new IllegalArgumentException("Illegal argument: " + documentType);
	    	}
	        return xmlFunctions.signXmlDS(xmlDocument, encoding, profileName, password, serialNumber);
	     } catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }

    
    /**
    * Метод используется для получения сертификата из файла с пакетом ключевой информации
    * Методу передаются имя профиля, пароль, серийный номер ключа
    * При удачном исполнении возвращается строка представляющая сертифкат в Base64 представлении
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param profileName
    * @param password
    * @param serialNumber
    * @return String
    */
    public String getCertificate(String profileName, String password, String serialNumber){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	    	lastError = "";
	    	byte[] certificate = keyStoreFunctions.getCertificate(profileName, password, serialNumber);
	    	return new String (Base64.encode(certificate));
	     } catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }

    /**
    * Метод используется для получения сертификата из файла с пакетом ключевой информации
    * Методу передаются имя профиля, пароль, DN или часть DN владельца сертификата,
    * флаг, указывающий, что задана часть DN, оид алгоритма
    * При удачном исполнении возвращается строка представляющая сертифкат в Base64 представлении
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param profileName
    * @param password
    * @param cn
    * @param isPartDn
    * @param algorithmOID
    * @return String
    */
    public String getCertificate(String profileName, String password, String cn, 
																			boolean isPartDn, String algorithmOID){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	    	lastError = "";
	    	byte[] certificate = Base64.encode(keyStoreFunctions.getCertificate(profileName, password, 
																		cn, isPartDn, algorithmOID));
	    	return new String (certificate);
	     }
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }

    /**
    * Метод используется для получения сертификата из файла с пакетом ключевой информации
    * Методу передаются имя профиля, пароль, часть DN владельца сертификата, оид алгоритма
    * При удачном исполнении возвращается строка представляющая сертифкат в Base64 представлении
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param profileName
    * @param password
    * @param cn
    * @param algorithmOID
    * @return String
    */
    public String getCertificate(String profileName, String password, 
    										String cn, String algorithmOID){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	    	lastError = "";
	    	byte[] certificate = Base64.encode(keyStoreFunctions.getCertificate(profileName, password, cn, 
																				true, algorithmOID));
	    	return new String (certificate);
	     }
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }

    
    /**
    * Метод используется для проверки подписи под XML документом.
    * Методу передается XML документ
    * При удачном исполнении возвращается true.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param xmlDocument
    * @return boolean
    */
    public Boolean verifyXmlDS(String xmlDocument){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	    	lastError = "";
	        return xmlFunctions.verifyXmlDS(xmlDocument, "UTF-8");
	     } 
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }

    /**
    * Метод используется для проверки подписи под XML документом.
    * Методу передается XML документ, кодировка документа
    * При удачном исполнении возвращается true.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param xmlDocument
    * @param encoding
    * @return boolean
    */
    public Boolean verifyXMLDSig(String xmlDocument, String encoding){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	    	lastError = "";
	        return xmlFunctions.verifyXmlDS(xmlDocument, encoding);
	     } 
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }

    /**
    * Метод используется для получения сертификата из подписи.
    * Методу передается подпись в Base64
    * При удачном исполнении возвращается сертификат в Base64.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param signature
    * @return String
    */
    public String getCertificateFromPKCS7(String signature){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	    	lastError = "";
	    	byte[] decoded = pkcsFunctions.getCertificateFromPKCS7(Base64.decode(signature.getBytes()));
	        return new String(Base64.encode(decoded));
	     } 
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }

    /**
    * Метод используется для получения сертификата из подписи под XML документом.
    * Методу передается подписанный xml документ в кодировке UTF-8, представленный в виде строки
    * При удачном исполнении возвращается сертификат в Base64.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param signature
    * @return String
    */
    public String getCertificateFromXmlDs(String signature){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	    	lastError = "";
	    	byte[] decoded = xmlFunctions.getCertificateFromXmlDs(signature, "UTF-8");
	        return new String(Base64.encode(decoded));
	     } 
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }

    /**
    * Метод используется для получения сертификата из XML документа с подписью
    * Методу передается XML документ и кодировка документа
    * Возвращается сертификат в Base64
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param signature
    * @param encoding
    * @return String
    */
    public String getCertificateFromXMLDSig(String signature, String encoding){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	    	lastError = "";
	    	byte[] decoded = xmlFunctions.getCertificateFromXmlDs(signature, encoding);
	        return new String(Base64.encode(decoded));
	     } 
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }

    /**
    * Метод используется для проверки подписи под сертификатом (открытым ключом).
    * Методу передаются сертифкат сертификат и сертификат центра сертификации,
    * оба представленные в виде строки.
    * При удачном исполнении возвращается значение true.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param certificate
    * @param CAcertificate
    * @return boolean
    */
    public Boolean verifyCertificate(String certificate, String CAcertificate){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	    	lastError = "";
	        return verifyFunctions.checkCertificateSign(certificate.getBytes(), CAcertificate.getBytes());
	     } 
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }
    
    /**
     * Метод не реализован и всегда выбрасывает исключение.
     * 
     * @param certificate (in base64)
     * @param typeOfInfo
     * @return String attribute
     */	
    public String getCertificateInfo(String certificate, String typeOfInfo) throws Exception{
    	 throw new Exception("Method is not implemented");
    }

    
    /**
    * Метод используется для получения текущей версии коистройки Tumar CSP.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @return String
    */
    public String getTumarCSPVersion(){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	    	lastError = "";
    		return cspInfoFunctions.getTumarCSPVersion();
	     } 
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }

    /**
    * Метод используется для получения списка возможных алгоритмов.
    * Методу передаются код свойства криптопровайдера (52 или 51),
    * тип алгоритма (1 - DH, 2 - EC, 3 - RSA),
    * тип получаемого свойства алгоритма, а так же разделитель после каждого значения
    * При удачном исполнении возвращается сроку с перечислением алгоритмов разделенных разделителем.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param code
    * @param algorithmType
    * @param type
    * @param delimiter
    * @return String
    */
    public String getAlgorithmsInfo(int code, int algorithmType, int type, String delimiter){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	    	lastError = "";
	    	List<String> algorithms = cspInfoFunctions.getAlgorithmsInfo(code, algorithmType, type);
	    	StringBuffer sb = new StringBuffer();
	    	for(String s: algorithms){
	    		sb.append(s).append(delimiter);
	    	}
	        if (sb.length() > 0)
	        	sb.setLength(sb.length() - delimiter.length());
	        return sb.toString();
	     } 
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }

    /**
     * Метод используется для получения списка возможных причин отзыва сертификата.
     * Методу передается код языка, на котором должны преставлятся данные, а так же строка - разделитель каждой причины
     * При удачном исполнении возвращается строка - список причин отзыва сертификата, разделенных разделителем.
     * При неудачном выполнении возвращается null и необходимо проверить ошибку.
     * 
     * @param locale
     * @param delimiter
     * @return String
     */
     @Deprecated
    public String getRevokeReasons(int locale, String delimiter){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	    	lastError = "";
	    	List<String> revokeReasons = infoFunctions.getRevokeReasons(InfoFunctions.REVOKE_DESCRIPTION, locale);
	    	StringBuffer sb = new StringBuffer();
	    	for(String s: revokeReasons){
	    		sb.append(s).append(delimiter);
	    	}
	        if (sb.length() > 0)
	        	sb.setLength(sb.length() - delimiter.length());
	        return sb.toString();
	     } 
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }

    /**
     * Метод используется для получения списка возможных причин отзыва сертификата.
     * Методу передается тип информации (0 - коды причин, 1 - их описания), код языка, на котором должны преставлятся данные, а так же строка - разделитель каждой причины
     * При удачном исполнении возвращается строка - список причин отзыва сертификата, разделенных разделителем.
     * При неудачном выполнении возвращается null и необходимо проверить ошибку.
     * 
     * @param infoType
     * @param locale
     * @param delimiter
     * @return String
     */
    public String getRevokeReasons(int infoType, int locale, String delimiter){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	    	lastError = "";
	    	List<String> revokeReasons = infoFunctions.getRevokeReasons(infoType, locale);
	    	StringBuffer sb = new StringBuffer();
	    	for(String s: revokeReasons){
	    		sb.append(s).append(delimiter);
	    	}
	        if (sb.length() > 0)
	        	sb.setLength(sb.length() - delimiter.length());
	        return sb.toString();
	     } 
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }
    
    /**
    * Метод используется для получения списка возможных значений приватных свойств. Для каждого значения задан код.
    * По этому коду и ожидаемому типу свойств происходит возврат списка свойств.
    * Методу передается code - код свойства, неоторое должно быть получено,
    * type - тип получаемого свойства, delimiter - разделитель.
    * При удачном исполнении возвращается список значений, в котором значения разделены разделителем.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param code
    * @param type
    * @param delimiter
    * @return String
    */
    public String getCspInfo(int code, int type, String delimiter){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	    	lastError = "";
	    	List<String> values = cspInfoFunctions.getCspInfo(code, type);
	    	StringBuffer sb = new StringBuffer();
	    	for(String s: values){
	    		sb.append(s).append(delimiter);
	    	}
	        if (sb.length() > 0)
	        	sb.setLength(sb.length() - delimiter.length());
	        return sb.toString();
	     } 
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }
    
    /**
    * Метод используется для формирования запроса на отзыв сертификата.
    * Методу передается:
    * 1) имя профиля с ключом подписи запроса;
    * 2) пароль этого профиля;
    * 3) серийный номер ключа подписи;
    * 4) имя профиля с аннулируемым сертификатом;
    * 5) пароль этого профиля;
    * 6) серийный номер аннулируемого сертификата;
    * 7) код причины аннулирования;
    * и возвращается подпись, преобразованная к Base64.
    * При удачном исполнении возвращается подпись, преобразованная к Base64.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param profileName
    * @param password
    * @param serialNumber
    * @param revProfileName
    * @param revPassword
    * @param revSerialNumber
    * @param revokeReason
    * @return String
    */
    public String createRevCertRequest(String profileName, 
											String password, String serialNumber, String revProfileName, 
											String revPassword, String revSerialNumber, int revokeReason){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	    	lastError = "";
	        byte[] request = pkcsFunctions.createRevCertPKCS7(profileName, password, serialNumber, revProfileName, revPassword,
														 revSerialNumber, revokeReason);
	        return new String (Base64.encode(request));
	     } 
	     catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	     }
    }

    /**
     * Метод используется для формирования запроса на отзыв сертификата.
     * Методу передается:
     * 1) имя профиля с ключом подписи запроса;
     * 2) пароль этого профиля;
     * 3) серийный номер ключа подписи;
     * 4) аннулируемый сертификат в Base64;
     * 5) код причины аннулирования;
     * и возвращается подпись, преобразованная к Base64.
     * При удачном исполнении возвращается подпись, преобразованная к Base64.
     * При неудачном выполнении возвращается null и необходимо проверить ошибку.
     * 
     * @param profileName
     * @param password
     * @param serialNumber
     * @param revokedCertificate
     * @param revokeReason
     * @return String
     */
    public String createRevCertRequest(String profileName, 
									String password, String serialNumber, String revokedCertificate, 
									int revokeReason){
    			try{
    				if (!isProviderLoaded())
    					return null;
    				lastError = "";
    				byte[] request = pkcsFunctions.createRevCertPKCS7(profileName, password, serialNumber, revokedCertificate.getBytes(),
    									 revokeReason);
    				return new String (Base64.encode(request));
    			}
    			catch(Throwable t){
    				createMessage(t);
    				return null;
    			}
    }

    /**
     * Метод используется для формирования запроса на отзыв сертификата.
     * Методу передается:
     * 1) имя профиля с аннулируемым сертификатом;
     * 2) пароль этого профиля;
     * 3) серийный номер аннулируемого сертификата, ключом которого подписывается запрос;
     * 4) код причины аннулирования;
     * и возвращается подпись, преобразованная к Base64.
     * При удачном исполнении возвращается подпись, преобразованная к Base64.
     * При неудачном выполнении возвращается null и необходимо проверить ошибку.
     * 
     * 
     * @param profileName
     * @param password
     * @param serialNumber
     * @param revokeReason
     * @return String
     */
    public String createRevCertRequest(String profileName, String password, String serialNumber, 
    																		int revokeReason){
    			try{
    				if (!isProviderLoaded())
    					return null;
    				lastError = "";
    				byte[] request = pkcsFunctions.createRevCertPKCS7(profileName, password, 
    																		serialNumber, revokeReason);
    				return new String (Base64.encode(request));
    			} 
    			catch(Throwable t){
    				createMessage(t);
    				return null;
    			}
    }
    
    /**
    * Метод возвращает текст причины появления ошибки.
    * 
    * @return String
    */
    public String getLastError(){
        return lastError;
    }

    /**
    * Метод используется для получения списка сертификатов с ключевого носителя.
    * Методу передается имя профиля, пароль, тип информации о сертификате,
    * DN или часть DN владельца сертификата, флаг, указывающий, что задана часть DN,
    * флаг отбора сертификатов по DN, а так же разделитель.
    * При удачном исполнении возвращается список сертификатов ввиде строки, в виде которой сертификаты разделены разделителем.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param profileName
    * @param password
    * @param infoType
    * @param cn
    * @param isPartDn
    * @param selection
    * @param delimiter
    * @return String
    */
    public String getCertificatesInfo(String profileName, String password, int infoType, 
    									String cn, boolean isPartDn, boolean selection, String delimiter){
	     try{
	    	if (!isProviderLoaded())
	                return null;
	    	lastError = "";
	    	List<String> certificates = keyStoreFunctions.getCertificatesInfo(profileName, password,
					    			infoType, cn, isPartDn, selection );
	    	StringBuffer sb = new StringBuffer();
	    	for(String s: certificates){
	    		sb.append(s).append(delimiter);
	    	}
	        if (sb.length() > 0)
	        	sb.setLength(sb.length() - delimiter.length());
	        return sb.toString();
	    } catch(Throwable t){
	    	 createMessage(t);
	    	 return null;
	    }
    }

    /**
    * Метод используется для получения информации о билде крипто-ядра.
    * При удачном исполнении возвращается значение - строка с версией.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @return String
    */
    public String getTumarCspBuild(){
        	try{
        		if (!isProviderLoaded())
        			return null;
        		lastError = "";
        		return cspInfoFunctions.getTumarCspBuild();
        	} 
        	catch(Throwable t){
        		createMessage(t);
        		return null;
        	}
    }

    /**
     * Метод используется для получения информации о кол-ве бит версии крипто-ядра.
     * При удачном исполнении возвращается значение - кол-во бит.
     * При неудачном выполнении возвращается null и необходимо проверить ошибку.
     * 
     * @return Integer
     */
    public Integer getTumarCspBit(){
        	try{
        		if (!isProviderLoaded())
        			return null;
        		lastError = "";
        		return cspInfoFunctions.getTumarCspBit();
        	} 
        	catch(Throwable t){
        		createMessage(t);
        		return null;
        	}
    }

    /**
    * Метод используется для создания OCSP запроса.
    * Методу передается сертификат в Base64, имя запрашивающего и кодировка
    * При удачном исполнении возвращается запрос, преобразованный к Base64.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param certificate
    * @param requestorName
    * @param encoding
    * @return String
    */
    public String createOcspRequest(String certificate, String requestorName, String encoding){
        	try{
        		if (!isProviderLoaded())
        			return null;
        		lastError = "";
        		byte[] request = ocspFunctions.createRequest(certificate.getBytes(), InstanceFunctions.BYTES_BASE64,
        														requestorName, encoding).getDEREncoded();
        		return new String(Base64.encode(request));
        	} 
        	catch(Throwable t){
        		createMessage(t);
        		return null;
        	}
    }
    
    /**
    * Метод используется для получения статуса из OCSP ответа.
    * Методу передается OCSPResponce в Base64.
    * При удачном исполнении возвращается статус. 
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param response
    * @return Integer
    */
    public Integer getOCSPStatus(String response){
        	try{
        		if (!isProviderLoaded())
        			return null;
        		lastError = "";
        		return ocspFunctions.getOCSPStatus(Base64.decode(response.getBytes()));
        	} 
        	catch(Throwable t){
        		createMessage(t);
        		return null;
        	}
    }

    
    /**
    * Метод используется для создания TSP запроса.
    * Методу передается сообщение в виде строки и его кодировка.
    * При удачном исполнении возвращается запрос, преобразованный к Base64. 
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param message
    * @param encoding
    * @return String
    */
    public String createTspRequest(String message, String encoding){
        	try{
        		if (!isProviderLoaded())
        			return null;
        		lastError = "";
        		byte[] messageBytes = null;
        		if (encoding != null && !encoding.trim().equals("")){
        			messageBytes = message.getBytes(encoding);
        		} else {
        			messageBytes = message.getBytes();
        		}
        		TimeStampRequest request = tspFunctions.createRequest(messageBytes);
        		return new String (Base64.encode(request.getEncoded()));
        	} 
        	catch(Throwable t){
        		createMessage(t);
        		return null;
        	}
    }
    
    /**
    * Метод используется для проверки подписи ответа сертификатом службы штампов времени.
    * Методу передается TimeStampResponce и сертификат службы штампов времени в Base64.
    * При удачном исполнении возвращается значение true.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param response
    * @param tspCertificate
    * @return boolean
    */
    public Boolean checkTSPResponce(String response, String tspCertificate){
        	try{
        		if (!isProviderLoaded())
        			return null;
        		lastError = "";
        		return tspFunctions.checkTSPResponce(Base64.decode(response.getBytes()), 
        															Base64.decode(tspCertificate.getBytes()));
        	} 
        	catch(Throwable t){
        		createMessage(t);
        		return null;
        	}
    }
    
    /**
    * Метод используется для получения времени из ответа сервера.
    * Методу передается TimeStampResponce в Base64.
    * При удачном исполнении возвращается время. 
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param response
    * @return String
    */
    public String getTSPTime(String response){
        	try{
        		if (!isProviderLoaded())
        			return null;
        		lastError = "";
        		return tspFunctions.getTspTime(Base64.decode(response.getBytes())).toString();
        	} 
        	catch(Throwable t){
        		createMessage(t);
        		return null;
        	}
    }
    
    /**
    * Метод используется для проверки того, соответствует ли ответ исходным данным.
    * Методу передается TimeStampResponce в Base64, сами данные, представленные в виде строки, и их кодировка.
    * При удачном исполнении возвращается значение true.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param response
    * @param data
    * @param encoding
    * @return Boolean
    */
    public Boolean checkTSPData(String response, String data, String encoding){
        	try{
        		if (!isProviderLoaded())
        			return null;
        		lastError = "";
        		return tspFunctions.checkTspData(Base64.decode(response.getBytes()), data, encoding);
        	} 
        	catch(Throwable t){
        		createMessage(t);
        		return null;
        	}
    }
    
    /**
    * Метод используется для создания подписи под сообщением.
    * Методу передаются сообщение в Base64, имя профиля, пароль и серийный номер ключа
    * При удачном исполнении возвращается подпись в Base64.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param message
    * @param profileName
    * @param password
    * @param serialNumber
    * @return String
    */
    public String generateSign(String message, String profileName, String password, String serialNumber){
        	try{
        		if (!isProviderLoaded())
        			return null;
        		lastError = "";
        		byte[] signature = Base64.encode(signatureFunctions.generateSign(Base64.decode(message.getBytes()), 
        																	profileName, password, serialNumber));
        		return new String(signature);
        	} 
        	catch(Throwable t){
        		createMessage(t);
        		return null;
        	}
    }

    /**
    * Метод используется для проверки подписи под сообщением.
    * Методу передаются сообщение, подпись и сертификат подписанта, все в Base64.
    * При удачном исполнении возвращается значение true.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param message
    * @param signature
    * @param certificate
    * @return Boolean
    */
    public Boolean verifySign(String message, String signature, String certificate){
        	try{
        		if (!isProviderLoaded())
        			return null;
        		lastError = "";
        		return signatureFunctions.verifySign(Base64.decode(message.getBytes()), 
        												Base64.decode(signature.getBytes()), certificate);
        	} 
        	catch(Throwable t){
        		createMessage(t);
        		return null;
        	}
    }
    
    /**
     * Метод используется для получения информации о запросе на сертификат (PKCS#10).
     * Методу передается запрос в Base64 или путь к файлу с ним, тип потока (0 - строка, 1 - файл) и тип получаемой информации (0 - субъект).
     * При удачном исполнении возвращается значение - строка с требуемой информацией.
     * При неудачном выполнении возвращается null и необходимо проверить ошибку.
     * 
     * @param request
     * @param streamType
     * @param infoType
     * @return String
     */
    public String getPkcs10Info(String request, int streamType, int infoType){
        	try{
        		if (!isProviderLoaded())
        			return null;
        		lastError = "";
        		byte[] info = pkcsFunctions.getPkcs10Info(request, streamType, infoType);
        		return new String(info);
        	} 
        	catch(Throwable t){
        		createMessage(t);
        		return null;
        	}
    }
    
    /**
     * Метод используется для поиска файлов по имени и его расширению в указанной директории
     * При удачном исполнении возвращается строка с путями к папкам найденных файлов
     * При неудачном выполнении возвращается null и необходимо проверить ошибку.
     * 
     * @param directory
     * @param name
     * @param type
     * @param separator
     * @return String
     */
    public String findFileAndGetPaths(String directory, String name, String type, String separator){
        	try{
        		if (!isProviderLoaded())
        			return null;
        		lastError = "";
        		StringBuffer sb = new StringBuffer();
        		for (File f: fileFinder.find(directory, name, type)){
        			sb.append(f.getParent()).append(separator);
        		}
        		if (sb.length() > 0)
        			sb.setLength(sb.length() - separator.length());
        		return sb.toString();
        	} 
        	catch(Throwable t){
        		createMessage(t);
        		return null;
        	}
    }
    
    /**
    * Метод используется для получения списка доступных кодировок
    * Methods requires next parameters:
    * separator
    * При удачном исполнении возвращается строка со списком кодировок (разделитель separator)
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param separator
    * @return String
    */
    public String getAvailableCharsetNames(String separator){
    		try{
    			if (!isProviderLoaded())
    				return null;
        		lastError = "";
        		Map<String, Charset> charsets = infoFunctions.getAvailableCharsets();
        		StringBuffer sb = new StringBuffer();
        		for (Map.Entry<String, Charset> c: charsets.entrySet()){
        			sb.append(c.getKey()).append(separator);
        		}
        		if (sb.length() > 0)
        			sb.setLength(sb.length() - separator.length());
        		return sb.toString();
        } catch(Throwable t){
	    		createMessage(t);
  		    	return null;
	     }
    }
    
    /**
    * Метод используется для проверки существует ли указанный файл
    * Method requires next parameters:
    * fileName
    * При удачном исполнении возвращается значение true, если файл существует, иначе false.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param fileName
    * @return Boolean
    */
    public Boolean isFileExists(String fileName){
    	try{
    		if (!isProviderLoaded())
    			return null;
        	lastError = "";
    		return fileSystemFunctions.isFileExists(fileName);
    	} 
    	catch(Throwable t){
    		createMessage(t);
    		return null;
    	}
    }

    /**
     * Метод используется для выбора директории под управлением операционной системы
     * Метод не требует параметров
     * При удачном исполнении возвращается значение путь к выбранной директории.
     * При неудачном выполнении возвращается null и необходимо проверить ошибку.
     * 
     * @return String
     */
     public String selectDirectory(){
     	try{
     		if (!isProviderLoaded())
     			return null;
         	lastError = "";
     		return fileSystemFunctions.selectDirectory();
     	} 
     	catch(Throwable t){
     		createMessage(t);
     		return null;
     	}
     }
     
     
    /**
    * Метод используется для установки локали (0 - английский, 1 - русский, 2 - казахский)
    * Method requires next parameters:
    * locale
    * При удачном исполнении возвращается значение true.
    * При неудачном выполнении возвращается null и необходимо проверить ошибку.
    * 
    * @param locale
    * @return Boolean
    */
    public Boolean setAppletLocale(int locale){
        	try{
        		switch (locale){
    	    		case InfoFunctions.EN: appletLocale = locale; 
    	    												break;
    	    		case InfoFunctions.RU: appletLocale = locale; 
				    										break;
    	    		case InfoFunctions.KZ: appletLocale = locale; 
    	    												break;
    	    		default: throw new IllegalArgumentException("Wrong locale type. Illegal argument: " + locale);
        		}
        	} 
        	catch(Throwable t){
        		createMessage(t);
        		return null;
        	}
        	return true;
    }
    
  	 
	 private void createMessage(Throwable throwable){
		 try {
			 lastError = infoFunctions.getReadableInfo(throwable.getMessage(), appletLocale);
		 }
		 catch (Throwable t){
			 lastError =  throwable.getMessage();
		 }
		 throwable.printStackTrace();
	 }
}
