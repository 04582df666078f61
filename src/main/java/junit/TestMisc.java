/*
 * Exercises assorted utility classes: HTML attribute and tag-text extraction is checked with
 * assertions, while number formatting, time-zone conversion, hardware id listing and version
 * checking only print their results for a person to inspect. One root context from ContextFactory
 * is shared by every helper here that needs a context.
 */
package junit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import junit.framework.Assert;

import org.junit.Test;
import org.op.tools.app.ContextFactory;
import org.op.tools.app.IContext;
import org.op.tools.macid.MacId;
import org.op.tools.misc.DateTools;
import org.op.tools.misc.StringTools;
import org.op.tools.misc.VersionCheck;
import org.op.tools.web.HtmlTools;

public class TestMisc
{
    /**
     * Shared root context passed to StringTools and VersionCheck.
     */
    private final static IContext CTX = ContextFactory.getRoot();
    /**
     * Prints one parsed timestamp as day.month.year in the America/Denver zone, next to the same
     * instant formatted by the parser.
     */
    private void dateconversion(String d1) throws ParseException
    {
	// Pattern expects day first, a 12-hour clock with an AM/PM marker, and a zone name such as
	// MDT.
	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm a z");
	Date dMdt = sdf.parse(d1);
	GregorianCalendar gcMdt = DateTools.getGcWithIsTimezone();
	gcMdt.setTime(dMdt);
	// Changing the zone keeps the instant set above and only changes which wall-clock fields the
	// get calls below report.
	gcMdt.setTimeZone(TimeZone.getTimeZone("America/Denver"));
	// Calendar.MONTH is zero-based, hence the +1. The formatted part at the end uses the
	// formatter's own time zone, which parsing may have changed, not gcMdt's zone, so it can
	// differ from the fields printed before it.
	System.out.println(d1 + " = " + gcMdt.get(Calendar.DAY_OF_MONTH) + "." + (gcMdt.get(Calendar.MONTH) + 1) + "."
		+ gcMdt.get(Calendar.YEAR) + " " + gcMdt.getTimeZone().getID() + " = " + sdf.format(gcMdt.getTime()));
    }
    
    @Test
    public void test() throws ParseException
    {
	// No assertions: the three outputs differ only in the second argument and are compared by eye.
	System.out.println(new StringTools(CTX).toString(2.0001,1));
	System.out.println(new StringTools(CTX).toString(2.0001,2));
	System.out.println(new StringTools(CTX).toString(2.0001,3));

	// One morning and one evening time, both in MDT, to compare the Denver fields with the
	// formatted text.
	dateconversion("07/09/2012 8:14 AM MDT");
	dateconversion("06/09/2012 7:15 PM MDT");
    }
    
    
    @Test
    public void testHtmlRegex()
    {
        String val = "";
        // The attributes run together with no space between id and type, and the value is
        // double-quoted.
        val = HtmlTools.getValueOfAttribute("<input id=\"fileID\"type=\"hidden\" name=\"fileID\" value=\"4876869\">", "input", "fileID", "value");
        Assert.assertTrue(val.equalsIgnoreCase("4876869"));
        
        // Same input with single quotes around the id and the value.
        val = HtmlTools.getValueOfAttribute("<input id='fileID'type=\"hidden\" name=\"fileID\" value='4876869'>", "input", "fileID", "value");
        Assert.assertTrue(val.equalsIgnoreCase("4876869"));        

        // Unquoted value: the digits run up to the closing bracket.
        val = HtmlTools.getValueOfAttribute("<input id='fileID'type=\"hidden\" name=\"fileID\" value=4876869>", "input", "fileID", "value");
        Assert.assertTrue(val.equalsIgnoreCase("4876869"));  
        
        val = HtmlTools.getValueOfAttribute("<input type=\"text\" id=\"name\"  style=\"width: 98%; \" size=\"20\" name=\"name\" value=\"track switch\"   />", "input", "name", "value");
        Assert.assertTrue(val.equalsIgnoreCase("track switch"));  

        val = HtmlTools.getValueOfAttribute("<input type=\"text\" id=\"name\"  style=\"width: 98%; \" size=\"20\" name=\"name\" value='track switch'   />", "input", "name", "value");
        Assert.assertTrue(val.equalsIgnoreCase("track switch"));  

        // An unquoted value stops at the first whitespace, so the expected result is "track", not
        // "track switch".
        val = HtmlTools.getValueOfAttribute("<input type=\"text\" id=\"name\"  style=\"width: 98%; \" size=\"20\" name=\"name\" value=track switch  />", "input", "name", "value");
        Assert.assertTrue(val.equalsIgnoreCase("track"));    
        
        val = HtmlTools.getTagText("<textarea id=\"details\"  style=\"width: 99%; height: 150px; margin-bottom: 10px;\" wrap=\"soft\" name=\"details\" cols=\"\" rows=\"5\">track switch closeup</textarea>", "textarea", "details");
        Assert.assertTrue(val.equalsIgnoreCase("track switch closeup"));        

        // An empty element and, next, a self-closing element both yield an empty string.
        val = HtmlTools.getTagText("<textarea id=\"details\"  style=\"width: 99%; height: 150px; margin-bottom: 10px;\" wrap=\"soft\" name=\"details\" cols=\"\" rows=\"5\"></textarea>", "textarea", "details");
        Assert.assertTrue(val.equalsIgnoreCase(""));
        
        
        val = HtmlTools.getTagText("<textarea id=\"details\"  style=\"width: 99%; height: 150px; margin-bottom: 10px;\" wrap=\"soft\" name=\"details\" cols=\"\" rows=\"5\" />", "textarea", "details");
        Assert.assertTrue(val.equalsIgnoreCase(""));        
        
        val  = HtmlTools.getValueOfSelection("<html><body><select  id=\"SourceMedia\" name=\"SourceMedia\"><option  selected=\"selected\" value=\"Digital\">Digital Source&nbsp</option><option value=\"Film\">Scanned Film Source&nbsp</option></select></body></html>", "SourceMedia");
        // Concatenation turns a null result into the text "null", so the assertion fails instead
        // of throwing a NullPointerException.
        val = "" + val;
        Assert.assertTrue(val.equalsIgnoreCase("Digital"));           
        
    }

    @Test
    public void testMacId()
    {
        // Only prints each id; the test passes whatever list comes back, as long as nothing
        // throws.
        MacId mid = new MacId();
        for(String s: mid.getMacIds())
        {
            System.out.println("       " + s);
        }
    }    
    
    public void testVersionCheck()
    {
        VersionCheck vc = new VersionCheck(CTX);
        
        // The observer prints the version, numeric state and description reported for each check
        // started below.
        vc.stateCheckedObservers.add(new VersionCheck.VersionCheckedObserver()
        {
            @Override
            public void invoke(String version, int state, String stateDescription)
            {
                System.out.println(version + " = " + state + ", " + stateDescription);
            }
        });
        
        vc.beginCheckVersion("http://versions.example/inapp/vc.php?v=0.2.0", "0.2.00");
        vc.beginCheckVersion("http://versions.example/inapp/versioncheck.php?v=0.0.00", "0.0.00");
        vc.beginCheckVersion("http://versions.example/inapp/versioncheck.php?v=0.0.01", "0.0.01");
        vc.beginCheckVersion("http://versions.example/inapp/versioncheck.php?v=0.0.12", "0.0.12");
        vc.beginCheckVersion("http://versions.example/inapp/versioncheck.php?v=0.2.00", "0.2.00");
        vc.beginCheckVersion("http://versions.example/inapp/versioncheck.php?v=0.2.01", "0.2.01");
        vc.beginCheckVersion("http://versions.example/inapp/versioncheck.php?v=0.1.10", "0.2.01");
        vc.beginCheckVersion("http://versions.example/inapp/versioncheck.php?v=0.2.00", "0.2.00");
        
        // Pauses so that observer output from the checks started above can be printed before the
        // method returns.
        CTX.getTools().threadTools.sleep(10000);
    }    

}
