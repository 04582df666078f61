/*
 * Static-free string utilities: null-tolerant comparisons, time and number formatting, lenient
 * parsing, ASCII file-name cleanup, list diffing, and a Base64 object round trip. Most failures
 * are caught and turned into a fallback (0.0, -1, 0, null or the input) rather than thrown, so
 * callers must check results; some paths also pass the exception to log. The time formatters rely
 * on the zero-padding toString overloads, getWebSafeFileName ends in normalize, and
 * getStringsInL1AndNotInL2 chains the private toLowerCase, trim and unique helpers.
 * serializeToString and deserializeFromString form a pair whose reader admits only HashMap/String
 * graphs.
 */
package org.op.tools.misc;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.numbers.Rectangle4d;

public class StringTools extends ContextOwner {

	public StringTools(IContext ctx)
	{
		super(ctx);
	}
	
	/**
	 * Reverses serializeToString; any decode error, stream error or class rejected by the filter
	 * is logged and yields null.
	 */
	public Object deserializeFromString(String s)
	{
		try {
			byte[] data = Base64.getDecoder().decode(s);
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
			// Only the string map that serializeToString is given (a colour map) may be read back.
			ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.util.HashMap;java.util.Map$Entry;java.lang.String;!*"));
			Object o = ois.readObject();
			ois.close();
			return o;
		} 
		catch (Exception ex)
		{ 
			log(ex); 
			return null;
		}
	}
	
	/**
	 * Two nulls count as equal, exactly one null as unequal.
	 */
	public boolean equalsIgnoreCaseStr(String str1, String str2)
	{
		if(str1==null && str2==null)
			return true;
		if((str1==null && str2!=null) || (str1!=null && str2==null))
			return false;
		return str1.equalsIgnoreCase(str2);
	}
	
	public boolean equalsStr(String str1, String str2)
	{
		if(str1==null && str2==null)
			return true;
		if((str1==null && str2!=null) || (str1!=null && str2==null))
			return false;
		return str1.equals(str2);
	}
	
	public String fromXmlSafeString(String str) 
	{
		return StringEscapeUtils.unescapeXml(str);
	}
	
	public String getColorHexCode(Color c)
	{
		// Lowercase hex, alpha ignored: Color(255,128,0) gives "#ff8000".
		return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
	}
	
	public InputStream getInputStream(String utf8String) {
		return new ByteArrayInputStream(utf8String.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Hours are padded to at least two digits but never cut, so 3,723,045 ms splits into h=1,
	 * remainder 123,045, m=2, remainder 3,045, s=3, ms=45 and gives "01:02:03.045".
	 */
	public String getMsToTimeString(long millisec)
	{
		long h = millisec/(1000*60*60);
		millisec = millisec - h*(1000*60*60);
		long m = millisec/(1000*60);
		millisec = millisec - m*(1000*60);
		long s = millisec/(1000);
		long ms = millisec % 1000;
		return toString(h,2)+":"+toString(m,2)+":"+toString(s,2)+"."+toString(ms,3);
	}
	
	public String getMsToTimeStringReadable(int millisec)
	{
		return getMsToTimeStringReadable(millisec,true);
	}
	/**
	 * Only the leading unit is unpadded and zero leading units are dropped: 65,432 gives h=0, m=1,
	 * s=5, ms=432, so "1m:05s.432ms".
	 */
	public String getMsToTimeStringReadable(int millisec, boolean showMillisec)
	{
		int h = millisec/(1000*60*60);
		millisec = millisec - h*(1000*60*60);
		int m = millisec/(1000*60);
		millisec = millisec - m*(1000*60);
		int s = millisec/(1000);
		int ms = millisec % 1000;
		String time = "";
		if(h>0)
		{
			time = toString(h)+"h:"+toString(m,2)+"m:"+toString(s,2)+"s";
			if(showMillisec)
				time += "."+toString(ms,3)+"ms";
		}
		else if(m>0)
		{
			time = toString(m)+"m:"+toString(s,2)+"s";
			if(showMillisec)
				time += "."+toString(ms,3)+"ms";
		}
		else
		{
			time = toString(s)+"s";
			if(showMillisec)
				time += "."+toString(ms,3)+"ms";
		}
		return time;
	}
	
	/**
	 * Counts non-overlapping matches because the search restarts after each hit: "aaaa" with "aa"
	 * gives 2. A null argument throws inside the try and yields 0.
	 */
	public int getOccurences(String haystack, String needle)
	{
		try
		{
			if(needle.isEmpty())
				return 0;
			int lastIndex = 0;
			int count = 0;
	
			while(lastIndex != -1)
			{
			    lastIndex = haystack.indexOf(needle,lastIndex);
			    if(lastIndex != -1)
			    {
			        count++;
			        lastIndex += needle.length();
			    }
			}
			return count;
		}
		catch(Exception ex)
		{ 
			log(ex);
			return 0; 
		}
	}
	
	public String getSafeSubString(String html, int maxNr)
	{
		// A null input becomes the text "null" here rather than throwing.
		html = String.valueOf(html);
		if(html.length()<maxNr) return html;
		return html.substring(0, maxNr);
	}

	/**
	 * 3725 gives h=1, then 125 s left, m=2, sec=5, so "1h:02m:05s"; in the seconds-only branch 7
	 * becomes "07s".
	 */
	public String getSecToTimeString(int sec)
	{
		int h = sec/(60*60);
		sec = sec - h*(60*60);
		int m = sec/(60);
		sec = sec - m*(60);
		String time = "";
		if(h>0)
		{
			time = toString(h)+"h:"+toString(m,2)+"m:"+toString(sec,2)+"s";
		}
		else if(m>0)
		{
			time = toString(m)+"m:"+toString(sec,2)+"s";
		}
		else
		{
			time = toString(sec,2)+"s";
		}
		return time;
	}
	
	public String getStackTrace(int maxlen)
	{
		// The exception is created only to capture the current call stack; its printed form starts
		// with the exception line. A trace longer than maxlen is cut to its first maxlen-1
		// characters.
		String stack = toStringWithStackTrace(new Exception("dummy exception for stack trace"));
		if(stack.length()>maxlen)
			stack = stack.substring(0, maxlen-1);
		return stack;
	}
	
	/**
	 * Treats each byte as a char 0 to 255 and stops at the first zero byte, so {72,105,0,65} gives
	 * "Hi".
	 */
	public String getString(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<bytes.length; i++)
		{
			char c = (char)(bytes[i] & 0xFF);
			if(c==0)
				break;
			sb.append(c);
		}
		return sb.toString();
	}

	public String getStringFromUrl(URL url)
	{
		try(InputStream is = (InputStream) url.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is))){
			String line = null;
			StringBuffer sb = new StringBuffer();
			// readLine strips line terminators, so lines are joined with no separator; decoding
			// uses the platform default charset.
			while((line = br.readLine())!=null){
				sb.append(line);
			}
			return sb.toString();
		}
		catch(IOException e){
			log(e);
			return null;
		}		
	}
	
	/**
	 * Comparison is case-insensitive and trim-insensitive, and the result is the lowercased,
	 * trimmed, deduplicated list1 entries in first-seen order: ["A"," b","a"] against ["B"] gives
	 * ["a"].
	 */
	public List<String> getStringsInL1AndNotInL2(List<String> list1, List<String> list2)
	{
		if(list1==null && list2==null)
			return new ArrayList<String>();
		if(list1==null || list2==null)
			return new ArrayList<String>();
		
		ArrayList<String> result = new ArrayList<String>();
		List<String> fixedSmallList = unique(trim(toLowerCase(list1)));
		List<String> fixedBigList = unique(trim(toLowerCase(list2)));
		
		for(String s1 : fixedSmallList)
		{
			if(fixedBigList.contains(s1)==false)
				result.add(s1);
		}
		return result;
	}
	
	/**
	 * Each listed character becomes '-', then normalize drops accents and other non-ASCII, so
	 * "Café 1/2" becomes "Cafe-1-2".
	 */
	public final String getWebSafeFileName(String str)
	{
		Normalizer.normalize("xx", Normalizer.Form.NFKC);
		str = str.replace("#", "-");
		str = str.replace("<", "-");
		str = str.replace("$", "-");
		str = str.replace("%", "-");
		str = str.replace(">", "-");
		str = str.replace("!", "-");
		str = str.replace("&", "-");
		str = str.replace("*", "-");
		str = str.replace("'", "-");
		str = str.replace("{", "-");
		str = str.replace("}", "-");
		str = str.replace("?", "-");
		str = str.replace("\"", "-");
		str = str.replace("/", "-");
		str = str.replace(":", "-");
		str = str.replace("\\", "-");
		str = str.replace(" ", "-");
		str = str.replace("@","-");
		return normalize(str);
	}
	
	
	/**
	 * Whitespace-only entries count as content, since only null and zero-length strings are
	 * skipped.
	 */
	public boolean isEmpty(List<String> list)
	{
		if(list==null || list.size()==0)
			return true;
		for(String s : list)
		{
			if(s!=null && s.length()>0)
				return false;
		}
		return true;
	}
	
	public boolean isEmpty(String str)
	{
		// The literal text "null" in any case, after trimming, is treated as empty too.
		return (str==null || str.trim().length()==0 || str.trim().equalsIgnoreCase("null"));
	}
	
	
	public String keepNumbers(String item)
	{
		return item.replaceAll("[^0-9]+", "");
	}
	
	
	public String normalize(String str)
	{
		if(str==null)  return str;
		
		str = str.replace("&", "+");
		str = str.replace("<", " ");
		str = str.replace(">", " ");
		str = str.replace("\"", "'");
		//Decompose the string into Unicode normalized form:
		  str = Normalizer.normalize(str, Normalizer.Form.NFD);

		  //Remove all non-ASCII characters:
		  str = str.replaceAll("[^\\x00-\\x7F]", "");
		  return str;
	}
	
	public double parseDouble(String doubleUsLocaleString)
	{
		try
		{
			// The US format accepts grouping commas and parses only a leading number: "1,234.5"
			// gives 1234.5 and "12abc" gives 12.0; null or unparsable text gives 0.0.
			NumberFormat format = NumberFormat.getInstance(Locale.US);
			
			Number number;
			
				number = format.parse(doubleUsLocaleString);
			
			return number.doubleValue();
		}
		catch(Exception ex){return 0.0;}
	}
	
	public double parseDoubleAnySep(String doubleCommaOrPoint)
	{
		try
		{
			// Every comma becomes a point, so "1,5" gives 1.5 but "1,234.5" becomes "1.234.5",
			// fails, and gives 0.0.
			doubleCommaOrPoint = doubleCommaOrPoint.replaceAll(",", ".");
			return Double.parseDouble(doubleCommaOrPoint);
		}
		catch(Exception ex){return 0.0;}
	}
	
	public int parseInt(String s)
	{
		try{ return Integer.parseInt(s); }
		catch(Exception ex) {return -1;}
	}
	
	/**
	 * Expects exactly the "x,y,w,h" form that toString(Rectangle) writes; fields are not trimmed,
	 * so "1, 2,3,4" fails, and any failure yields null. Fields past the fourth are ignored.
	 */
	public Rectangle parseRectangle(String r)
	{
		try
		{
			String[] rs = r.split(",");
			return new Rectangle(Integer.parseInt(rs[0]), Integer.parseInt(rs[1]), Integer.parseInt(rs[2]), Integer.parseInt(rs[3]));
		}
		catch(Exception e){ return null; }
	}
	
	public String removeLineBreaks(String str)
	{
		str = str.replaceAll("\n", "");
		str = str.replaceAll("\r", "");
		return str; 
	}
	
	public String replaceLast(String str, String original, String replacement)
	{
		try
		{
			StringBuilder b = new StringBuilder(str);
			// When original is absent lastIndexOf is -1, replace throws and the catch returns str
			// unchanged; otherwise "a.b.c" with "." to "-" gives "a.b-c".
			b.replace(str.lastIndexOf(original), str.lastIndexOf(original) + original.length(), replacement);
			return b.toString();
		}
		catch(Exception ex){ return str; }
	}
	
	/**
	 * Uses Java serialization then Base64; a non-serializable object graph is logged and yields
	 * null.
	 */
	public String serializeToString(Object o)
	{
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(o);
			oos.close();
			byte[] byteArray = baos.toByteArray();
			return Base64.getEncoder().encodeToString(byteArray);
		} 
		catch (Exception ex)
		{ 
			log(ex); 
			return null;
		}
	}
	
	public List<String> sort(List<String> strlist)
	{
		// Sorts a copy, leaving strlist untouched; the returned list is a fixed-size view over
		// that array.
		String[] namesArr = new String[strlist.size()];
		for(int i=0; i<namesArr.length; i++)
			namesArr[i] = strlist.get(i);
		
		Arrays.sort(namesArr, new Comparator<String>() {
		    @Override
		    public int compare(String s1, String s2) {
		    	if(s1==null || s2==null)
		    		return 0;
		        return s1.toLowerCase().compareTo(s2.toLowerCase());
		    }
		});
		
		return Arrays.asList(namesArr);
	}
	
	/**
	 * Only ASCII digits 0 to 9 count; a null or empty string throws and yields false.
	 */
	public boolean startsWithNumber(String str)
	{
		try
		{
			String start = str.substring(0,1);
			for(int i=0; i<=9; i++)
			if(start.equals(String.valueOf(i)))
				return true;
			return false;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	
	
	public String toAsciiString(String str)
	{
		byte[] b = new byte[0];
		try {
			// Characters outside ASCII become the encoder's replacement byte, '?'.
			b = str.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return new String(b);
	}
	
	private List<String> toLowerCase(List<String> list)
	{
		List<String> lc = new ArrayList<String>();
		// Null entries become "null", and lowercasing uses the default locale.
		for(String s : list) lc.add(String.valueOf(s).toLowerCase());
		return lc;
	}

	
	public String toSizeString(double w, double h)
	{
		// Fractions are cut toward zero, not rounded.
		return toSizeString((int)w, (int)h);
	}
	
	public String toSizeString(int w, int h)
	{
		return w+"x"+h;
	}
	
	public String toString(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<bytes.length; i++)
		{
			char c = (char)(bytes[i] & 0xFF);
			if(c==0)
				break;
			sb.append(c);
		}
		return sb.toString();
	}
	
	
	public String toString(Collection<String> list, String sep)
	{
		String s="";
		for(String l : list)
			s+=l+sep;
		// Every element was followed by sep, so the last one is stripped: ["a","b"] with ", "
		// gives "a, b".
		if(s.length()>sep.length())
			s = s.substring(0,s.length()-sep.length());
		return s;
	}
	
	public String toString(Date d)
	{
		if(d != null)
			return DateTools.getDefaultSdf().format(d);
		else 
			return "";
	}
	
	public String toString(double val, int decimals)
	{
		return toString(val, decimals, decimals);
	}
	
	public String toString(int intValue)
	{
		return String.valueOf(intValue);
	}
	
	public String toString(int val, int minLen)
	{
		// Zero-pads to minLen digits and never truncates: 7 with 3 gives "007".
		return String.format("%0"+minLen+"d",val);
	}
	
	public String toString(int[] intarr)
	{
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<intarr.length; i++)
		{
			// Every element, the last included, is followed by ", ": {1,2} gives "1, 2, ".
			sb.append(""+intarr[i]);
			sb.append(", ");
		}
		return sb.toString();
	}
	
	public String toString(long val, int minLen)
	{
		return String.format("%0"+minLen+"d",val);
	}
	
	public String toString(Number val, int minDecimals, int maxDecimals)
	{
		// DecimalFormat rounds half-even by default; removing commas drops US grouping, so
		// 12345.678 with 2 and 2 gives "12345.68".
		DecimalFormat dfm = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        dfm.setMinimumFractionDigits(minDecimals);
        dfm.setMaximumFractionDigits(maxDecimals);
		String format = dfm.format(val);
		format = format.replace(",","");
		return format;
	}
	
	public String toString(Object[] objArr)
	{
		String s="";
		for(Object o : objArr)
			s+=""+o+",";
		return s;
	}
	
	public String toString(Rectangle r)
	{
		if(r!=null)
			return r.x+","+r.y+","+r.width+","+r.height;
		return null;
	}
	
	public String toString(Rectangle4d r)
	{
		if(r!=null)
			return r.x+","+r.y+","+r.w+","+r.h;
		return null;
	}
	
	public String toString(String[] strArr)
	{
		String str = "";
		if(strArr!=null)
		{
			for(String s : strArr)
			{
				// Every entry gets a trailing space; a null array gives "".
				str+=s+" ";
			}
		}
		return str;
	}
	
	public String toStringFilesList(Collection<File> files, String sep)
	{
		String s = "";
		for(File f : files)
		{
			try {
				s+=f.getCanonicalPath()+sep;
			} catch (IOException e) {
				// A path that cannot be resolved is kept in place as "!!! " plus the error
				// message, so positions still match the input.
				s+="!!! "+e.getMessage()+sep;
			}
		}
		if(s.length()>sep.length())
			s = s.substring(0, s.length()-sep.length());
		return s;
	}
	
	public String toStringWithStackTrace(Throwable e)
	{
		if(e!=null)
		{
			StringWriter sw = new StringWriter();
			// Includes the cause chain as printStackTrace writes it.
			e.printStackTrace(new PrintWriter(sw));
			return sw.toString();
		}
		else 
			return "[null]";
	}
	
	public String toXmlSafeString(String str) 
	{
		return StringEscapeUtils.escapeXml(str);
	}

	private List<String> trim(List<String> list) {
		List<String> trim = new ArrayList<String>();
		for(String s : list) trim.add(String.valueOf(s).trim());
		return trim;
	}
	
	public String truncate(String msg, int maxlen)
	{
		// Unlike getSafeSubString, a null msg throws.
		if(msg.length()<maxlen)
			return msg;
		
		return msg.substring(0, maxlen);
	}
	
	private List<String> unique(List<String> list)
	{
		List<String> ul = new ArrayList<String>();
		for(String l : list)
		{
			// Keeps the first occurrence of each value, in input order.
			if(ul.contains(l)==false)
				ul.add(l);
		}
		return ul;
	}
	
	/**
	 * Platform line separator, for plain text; HTMLBR is its markup counterpart.
	 */
	public static final String BR = System.getProperty("line.separator");
	public static final String HTMLBR = "<br/>";
	
}
