package net.sylaria.license;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import net.sylaria.common.LanguageInfo;

import org.junit.Test;

/** A missing or altered licence file is refused with the code's messages. */
public class CheckLicenseTest {

	@Test
	public void missingAndAlteredLicencesAreRefused() throws Exception {
		// The expected messages are picked with the same language index as the checker's, so the
		// test holds in whichever language LanguageInfo chooses.
		int lg = LanguageInfo.getIndex();
		assertEquals(LanguageInfo.LICENSE[lg][0], CheckLicense.checkLicense(new File("no-such-licence.chy").getPath()));
		File altered = File.createTempFile("license", ".chy");
		FileOutputStream out = new FileOutputStream(altered);
		// A well-formed licence whose signature cannot match must get the second message, unlike
		// the missing file's first.
		out.write(("<license><id>1</id><ip>any</ip><expiration>unlimit</expiration><certificate>0</certificate>"
				+ "<signature>bm90IGEgc2lnbmF0dXJl</signature></license>").getBytes("UTF-8"));
		out.close();
		assertEquals(LanguageInfo.LICENSE[lg][1], CheckLicense.checkLicense(altered.getPath()));
	}
}
