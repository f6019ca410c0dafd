/*
 * Exposes one integer identifier as a public static field of an abstract holder class.
 */
package androidx.lifecycle.runtime;

public abstract class R$id {
  /**
   * Not final, so any code can reassign this value at runtime.
   */
  public static int view_tree_lifecycle_owner = 2131034230;
}
