/*
 * Queries the native provider for its build and version, and for parallel per-algorithm lists
 * (type code, name, OID and other parameters) that getCspInfo reads one entry at a time. The
 * getAlgorithmsInfo overloads join these lists by position: entry i of each list describes the
 * same algorithm, and entries are kept where the type list holds the requested KEY_ALG_TYPE_*
 * value. The no-argument getters cache their map per instance after the first call, so that
 * instance does not see later changes in the provider.
 */
package kz.prilano.functions;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class CSPInfoFunctions {

	/**
	 * Lazily filled caches for provider type 52; null means the map has not been loaded yet.
	 */
	private Map<String, String> ecAlgorithms = null;
	private Map<String, String> dhAlgorithms = null;
	private Map<String, String> rsaAlgorithms = null;
	
	/*
	 * Названия имен структур
	 */
	public static final int KEYSTORAGE_NAMES = 0;
	public static final int KEYSTORAGE_ALT_NAMES = 1;
	
	/*
	 * Код алгоритма
	 */
	public static final int KEY_ALG_TYPE_DH = 1;
	public static final int KEY_ALG_TYPE_EC = 2;
	public static final int KEY_ALG_TYPE_RSA = 3;
	
	/**
	 * Selectors passed as paramType to getCspInfo. For types 52 and 51, KEY_ALG_OID and
	 * KEY_ALG_NAME come back as text and the others as decimal numbers.
	 */
	public static final int KEY_ALG_CODE = 0;
	public static final int KEY_ALG_ID = 1;
	public static final int KEY_ALG_SEC_BITS = 2;
	public static final int KEY_ALG_PUB_BITS = 3;
	public static final int KEY_ALG_OID = 4;
	public static final int KEY_ALG_NAME = 5;
	public static final int KEY_ALG_TYPE = 6;
	public static final int KEY_ALG_MAX_LEVEL = 7;
	
	public static final int KEY_ALG_ZERO_LEVEL = 0;
	public static final int KEY_ALG_FIRST_LEVEL = 1;
	public static final int KEY_ALG_SECOND_LEVEL = 2;
	public static final int KEY_ALG_THIRD_LEVEL = 3;
	public static final int KEY_ALG_FOURTH_LEVEL = 4;
	
	// Идентификаторы параметровов лицензии
	public static final int LICENSE_USER = 0;
	public static final int LICENSE_NAME = 1;
	
	/**
	 * Метод получения версии ядра криптопровайдера
	 * @return
	 */
	public String getTumarCspBuild()
	{
		byte[] data = TumarCspFunctions.cpGetTumarCspBuild();
		// Bytes are decoded with the platform charset and each ", " becomes a dot, so "5, 1, 0" is
		// returned as "5.1.0".
		return new String(data).replace(", ", ".");
	}
	
	/**
	 * Метод получения типа ялра
	 * @return
	 */
	public Integer getTumarCspBit()
	{
		return TumarCspFunctions.cpGetTumarCspBit();
	}
	
	/**
	 * Метод получения списка параметров по интересующим нас алгоритмам
	 * @return
	 * @throws Exception
	 */
	public Map<String, String> getDhAlgorithms() throws Exception
	{
		if (this.dhAlgorithms == null)
		{
			this.dhAlgorithms = this.getAlgorithmsInfo(52, KEY_ALG_TYPE_DH);
		}
		
		return this.dhAlgorithms;
	}
	
	public Map<String, String> getEcAlgorithms() throws Exception
	{
		if (this.ecAlgorithms == null)
		{
			this.ecAlgorithms = this.getAlgorithmsInfo(52, KEY_ALG_TYPE_EC);
		}
		
		return this.ecAlgorithms;
	}
	
	/**
	 * EC algorithms of the given table (52 or 51); unlike the no-argument form, nothing is cached.
	 */
	public Map<String, String> getEcAlgorithms(Integer provType) throws Exception
	{
		return this.getAlgorithmsInfo(provType, KEY_ALG_TYPE_EC);
	}
	
	public Map<String, String> getRsaAlgorithms() throws Exception
	{
		if (this.rsaAlgorithms == null)
		{
			this.rsaAlgorithms = this.getAlgorithmsInfo(52, KEY_ALG_TYPE_RSA);
		}
		
		return this.rsaAlgorithms;
	}
	
	public List<String> getAlgorithmsInfo(Integer provType, Integer algType, Integer paramType) throws UnsupportedEncodingException
	{
		// Both lists come from separate enumerations and are matched by index. If the parameter
		// list is shorter than the type list, get throws IndexOutOfBoundsException.
		List<String> algTypes = this.getCspInfo(provType, KEY_ALG_TYPE);
		List<String> algArray = this.getCspInfo(provType, paramType);
		List<String> result = new LinkedList<String>();
		int index = 0;
		for (String value : algTypes)
		{
			if (value.equals(String.valueOf(algType)))
			{
				result.add(algArray.get(index));
			}
			index++;
		}
		return result;
	}
	
	public Map<String, String> getAlgorithmsInfo(Integer provType, Integer AlgType) throws Exception
	{
		List<String> algOIDs = this.getCspInfo(provType, KEY_ALG_OID);
		List<String> algNames = this.getCspInfo(provType, KEY_ALG_NAME);
		List<String> algTypes = this.getCspInfo(provType, KEY_ALG_TYPE);
		
		// TreeMap keys the result by algorithm name in sorted order, and a repeated name keeps the
		// OID of its last entry. For types ["2","1","2"] and AlgType 2, entries 0 and 2 are kept.
		Map<String, String> result = new TreeMap<String, String>();
		
		int index = 0;
		for (String value : algTypes)
		{
			if (value.equals(String.valueOf(AlgType)))
			{
				result.put(algNames.get(index), algOIDs.get(index));
			}
			index++;
		}
		
		return result;
	}
	
	public List<String> getCspInfo(Integer provType, Integer paramType) throws UnsupportedEncodingException
	{
		List<String> result = new LinkedList<String>();
		// A fresh context is opened on every call and released after the loop, so each call
		// enumerates from the first entry.
		Number hProv = TumarCspFunctions.cpAcquireContext("", -268435456, 0, null);
		byte[] data = null;
		// first request uses flag 1, following requests use flag 0
		int flags = 1;
		String name = "";
		do
		{
			// The loop ends when the provider returns null, so an empty table gives an empty list.
			data = TumarCspFunctions.cpGetProvParamByte(hProv, provType, flags, paramType);

			if (data != null)
			{
				flags = 0;
				// Names and OIDs for types 52 and 51, and every parameter for types 44 and 66, are
				// decoded as Cp1251 text. Any other value is read by UtilCM.byteToInt from offset
				// 0 and stored as its decimal string.
				if (provType == 44 || provType == 66 || 
						((provType == 52 || provType == 51) && (paramType == KEY_ALG_OID || paramType == KEY_ALG_NAME)))
				{		
					name = new String(data, "Cp1251");
				}
				else
				{
					name = Integer.valueOf((int)UtilCM.byteToInt(data, 0)).toString();
				}
				result.add(name);
			}
		} while (data != null);
		TumarCspFunctions.cpReleaseContext(hProv, 0);
		
		return result;
	}
	
	/**
	 * Получаем версию криптопровайдера
	 * @throws Exception 
	 */
	public String getTumarCSPVersion() throws Exception
	{
		String result = "";
		byte[] data = null;
		Number hProv = TumarCspFunctions.cpAcquireContext("", -268435456, 0, null);
		data = TumarCspFunctions.cpGetProvParamByte(hProv, 5, 0, 0);
		// The context is released before the result is checked, so it is freed even when no
		// version comes back.
		TumarCspFunctions.cpReleaseContext(hProv, 0);
		if (data != null)
		{
			Integer number = UtilCM.byteToInt(data, 0);
			// Each part is one hexadecimal digit of the value: 0x123 gives major 1, minor 2 and
			// build 3, that is "1.2.3". Bits above the lowest twelve are ignored.
			Integer major = (number >> 8) & 0x0F;
			Integer minor = (number >> 4) & 0x0F;
			Integer build = (number >> 0) & 0x0F;
			result = new StringBuffer().append(major).append(".").append(minor).append(".").append(build).toString();
		}
		else
		{
			throw new Exception("Cannot get TumarCSP version");
		}
		return result;
	}
}
