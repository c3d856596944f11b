// Stands in for the app's repackaged copy of commons-lang3 RandomStringUtils: hands on to commons-lang3.
package org.apache.commons.lang3.repacked;

public class RandomStringUtils extends org.apache.commons.lang3.RandomStringUtils {
}
