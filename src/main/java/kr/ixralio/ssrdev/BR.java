/*
 * Constant ids 0 to 7 for data-binding variables; DataBinderMapperImpl.convertBrIdToString maps
 * each id back to the same name.
 */
package kr.ixralio.ssrdev;

public class BR {
  public static final int _all = 0;

  public static final int config = 1;

  public static final int data = 2;

  public static final int equalNewPassword = 3;

  public static final int incorrectCurrentPassword = 4;

  public static final int isLayoutDirectionRTL = 5;

  public static final int orientation = 6;

  public static final int viewModel = 7;
}
