/*
 * Declares a fixed table of ten test-shop records. Entry bundles an id, a display name, a hex
 * salt, a hex digest, an iteration count and an expiry, and ALL holds one Entry per shop in id
 * order.
 */
package com.ixviria.app;

/** Test shops. Only salted password digests ship in the binary, never the passwords, and
 *  each account carries its own expiry time. */
public abstract class TestAccounts {
  /** Expiry time of every test shop, in epoch milliseconds. */
  public static final long EXPIRES_AT = 1801429199000L;

  /**
   * Immutable once built: every field is final and set only by the constructor, which stores the
   * values as given without checks.
   */
  public static final class Entry {
    public final String id;
    public final String displayName;
    /**
     * Salt and digest are kept as hex text; in the table each salt is 32 hex characters and each
     * digest is 64.
     */
    public final String saltHex;
    public final String hashHex;
    /**
     * The iteration count is stored per entry; all ten entries use 20000, so changing one entry
     * does not affect the others.
     */
    public final int iterations;
    /**
     * Epoch milliseconds, like EXPIRES_AT, which every entry in the table receives, so editing
     * that constant moves all ten expiries together.
     */
    public final long expiresAt;

    public Entry(String id, String displayName, String saltHex, String hashHex, int iterations,
        long expiresAt) {
      this.id = id;
      this.displayName = displayName;
      this.saltHex = saltHex;
      this.hashHex = hashHex;
      this.iterations = iterations;
      this.expiresAt = expiresAt;
    }
  }

  /**
   * Ids test01 to test10 are distinct and match the numbers in the display names; adding a shop
   * means a new Entry with its own salt and digest.
   */
  public static final Entry[] ALL = {
    new Entry(
        "test01",
        "Test shop 01",
        "848ee120c779483c0aac1b42261ea741",
        "b315a359de0c0c3377e0c851d9f5f815523cfe7fad14bcc3f3c6f42397748bb5",
        20000,
        EXPIRES_AT),
    new Entry(
        "test02",
        "Test shop 02",
        "e9684959b9e6bf011093ee310d2d5eeb",
        "640eced27bc84d449309297f19fa8ea71307d2febff46a2cbc3c9b48be42377d",
        20000,
        EXPIRES_AT),
    new Entry(
        "test03",
        "Test shop 03",
        "66efbf02590b1d1a6a69f997333823d2",
        "6b1af9581d4ce61c09050abc98455e64c56c519305e7363f2ae683767a09f3bf",
        20000,
        EXPIRES_AT),
    new Entry(
        "test04",
        "Test shop 04",
        "da4c2f738d99659585446124cb20f450",
        "cc9d75ec6dd5f352fc8a34697a47c9d2e226358df5df6dee4f76829241427534",
        20000,
        EXPIRES_AT),
    new Entry(
        "test05",
        "Test shop 05",
        "f7e3b870559dade947658cd07044c1ee",
        "ef49cf70a468314750b4bcbe7866e8c5f7e6eb0a2eb7f3f3dd4b406b15366a65",
        20000,
        EXPIRES_AT),
    new Entry(
        "test06",
        "Test shop 06",
        "ea395b124383f4ca511500bcf0834457",
        "e88ada2e587f52ec976ed11d6c45277f78ac1269d6e82f10e296c782a7a3f8e4",
        20000,
        EXPIRES_AT),
    new Entry(
        "test07",
        "Test shop 07",
        "fe6f95fbdb887840403260485ff9680a",
        "8f51fed4bf8c6ef1088973aec9ab1ca6bf0a93584b7e8047164128973a10c98e",
        20000,
        EXPIRES_AT),
    new Entry(
        "test08",
        "Test shop 08",
        "960aafa40ba497af8d57cd8dbc81e140",
        "57db9b22f222bb5761d014558de73cefe158260b225500c0feaa3b7938f42270",
        20000,
        EXPIRES_AT),
    new Entry(
        "test09",
        "Test shop 09",
        "ad205e8805ea487a1951d95cde92911d",
        "f811721d97301c7fa12cff0f9eae61eacb6f96be28d690030e46856d4fc0061d",
        20000,
        EXPIRES_AT),
    new Entry(
        "test10",
        "Test shop 10",
        "b6410e0726788673750abb271daa05c3",
        "1e8b7abd34c42c6ced3ca484b1e5daad384973033c3a58fdc9f12366bc0ae34d",
        20000,
        EXPIRES_AT),
  };
}
