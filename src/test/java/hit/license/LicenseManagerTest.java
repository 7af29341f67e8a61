package hit.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The licence rules that connecting rests on, through LicenseManager as the driver calls it. */
public class LicenseManagerTest {

	private static final int PRODUCT = 0x90;

	@Test
	public void refusesUntilAValidKeyIsRegistered() {
		LicenseException none = LicenseManager.hasLicense(PRODUCT, 1);
		assertNotNull(none);
		assertTrue(none.getMessage().startsWith("Couldn't find a valid software license"));

		LicenseManager.register("ABCDEFGHIJKLMN");
		assertTrue(LicenseManager.hasLicense(PRODUCT, 1).getMessage()
				.endsWith("Invalid license format. Valid format: XXXX-XXXX-XXXX"));
		assertNull(LicenseManager.getLicenseInfo("ABCDEFGHIJKLMN"));

		LicenseManager.register("ABCD-EFGH-IJKL");
		LicenseManager.register("ABCD-EFGH-IJKL");
		assertEquals("ABCDEFGHIJKLMN;ABCD-EFGH-IJKL", LicenseManager.getLicenseList());
		assertTrue(LicenseManager.hasLicense(PRODUCT, 1).getMessage()
				.endsWith("Invalid license: ABCD-EFGH-IJKL."));
		assertNull(LicenseManager.getLicenseInfo("ABCD-EFGH-IJKL"));
	}
}
