/*
 * Resolves data binding objects for the auth UI layouts. A layout resource id is first turned into
 * a small local number through INTERNAL_LAYOUT_ID_LOOKUP. The root view's tag string then picks
 * the portrait binding class or, where one exists, the landscape one. InnerLayoutIdLookup runs the
 * reverse path, from a tag string back to the layout resource id, and BrIdNames turns binding
 * variable ids into names. Both nested tables and the lookup array are filled once in static
 * initializers and only read afterwards. collectDependencies hands the library the base adapters
 * mapper so that it is consulted alongside this one.
 */
package com.fenvozo.auth.ui;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiAppUpdateBindingImpl;
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiAppUpdateBindingLandImpl;
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiEmailFindPasswordBindingImpl;
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiEmailFindPasswordBindingLandImpl;
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiEmailLoginBindingImpl;
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiEmailLoginBindingLandImpl;
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiEmailRegisterBindingImpl;
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiEmailRegisterBindingLandImpl;
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiLinkBindingImpl;
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiLinkBindingLandImpl;
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiLinkItemBindingImpl;
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiLinkItemConnectedBindingImpl;
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiLinkItemLoginBindingImpl;
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiMaintenanceBindingImpl;
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiMaintenanceBindingLandImpl;
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiManageAccountBindingImpl;
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiManageAccountBindingLandImpl;
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiProgressBindingImpl;
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiProgressForTitleExistBindingImpl;
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiWithdrawBindingImpl;
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiWithdrawBindingLandImpl;
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiWithdrawCompletedBindingImpl;
import com.fenvozo.auth.ui.databinding.GuidStoveAuthUiWithdrawCompletedBindingLandImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiAppUpdateBindingImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiAppUpdateBindingLandImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiCaptchaWebBindingImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiEmailAnotherVerifyBindingImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiEmailAnotherVerifyBindingLandImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiEmailChangePasswordBindingImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiEmailChangePasswordBindingLandImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiEmailConfirmPasswordBindingImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiEmailConfirmPasswordBindingLandImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiEmailFindPasswordBindingImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiEmailFindPasswordBindingLandImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiEmailLoginBindingImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiEmailLoginBindingLandImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiEmailRegisterBindingImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiEmailRegisterBindingLandImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiEmailResetPasswordBindingImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiEmailResetPasswordBindingLandImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiEmailVerifyBindingImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiEmailVerifyBindingLandImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiEmailVerifyConfirmBindingImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiEmailVerifyConfirmBindingLandImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiIdentityVerificationBindingImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiLinkBindingImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiLinkBindingLandImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiLinkItemBindingImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiMaintenanceBindingImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiMaintenanceBindingLandImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiManageAccountBindingImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiManageAccountBindingLandImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiManageDevicesBindingImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiNewLoginItemBindingImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiNewLoginItemBindingLandImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiProgressBindingImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiProgressForTitleExistBindingImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiSanctionBindingImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiSanctionBindingLandImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiTermsOfServiceBindingImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiTermsOfServiceSmallBindingImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiWithdrawBindingImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiWithdrawBindingLandImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiWithdrawCompletedBindingImpl;
import com.fenvozo.auth.ui.databinding.StoveAuthUiWithdrawCompletedBindingLandImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each override below answers only for the 39 layouts listed here. For any other layout or tag it
 * returns null or 0, which leaves other mappers free to answer.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local layout numbers run from 1 to 39 with no gaps, one per layout resource. 0 is never used
   * because INTERNAL_LAYOUT_ID_LOOKUP.get returns 0 for an id it does not hold, and getDataBinder
   * treats anything not above 0 as unknown. A new layout needs the next free number, an entry in
   * the static block and a case in the switch.
   */
  private static final int LAYOUT_GUIDSTOVEAUTHUIAPPUPDATE = 1;

  private static final int LAYOUT_GUIDSTOVEAUTHUIEMAILFINDPASSWORD = 2;

  private static final int LAYOUT_GUIDSTOVEAUTHUIEMAILLOGIN = 3;

  private static final int LAYOUT_GUIDSTOVEAUTHUIEMAILREGISTER = 4;

  private static final int LAYOUT_GUIDSTOVEAUTHUILINK = 5;

  /**
   * Numbers 6 to 8, 11 and 12 belong to layouts that have only a layout/ tag in getDataBinder and
   * InnerLayoutIdLookup, so no landscape binding class is built for them.
   */
  private static final int LAYOUT_GUIDSTOVEAUTHUILINKITEM = 6;

  private static final int LAYOUT_GUIDSTOVEAUTHUILINKITEMCONNECTED = 7;

  private static final int LAYOUT_GUIDSTOVEAUTHUILINKITEMLOGIN = 8;

  private static final int LAYOUT_GUIDSTOVEAUTHUIMAINTENANCE = 9;

  private static final int LAYOUT_GUIDSTOVEAUTHUIMANAGEACCOUNT = 10;

  private static final int LAYOUT_GUIDSTOVEAUTHUIPROGRESS = 11;

  private static final int LAYOUT_GUIDSTOVEAUTHUIPROGRESSFORTITLEEXIST = 12;

  private static final int LAYOUT_GUIDSTOVEAUTHUIWITHDRAW = 13;

  private static final int LAYOUT_GUIDSTOVEAUTHUIWITHDRAWCOMPLETED = 14;

  /**
   * From 15 on, the numbers cover the layouts without the guid_ prefix. Both groups draw from one
   * numbering, so every value must stay distinct across the two.
   */
  private static final int LAYOUT_STOVEAUTHUIAPPUPDATE = 15;

  /**
   * In this second group, 16, 26, 28, 31, 33, 34, 36 and 37 are the single-variant layouts; each
   * of their cases accepts only a layout/ tag.
   */
  private static final int LAYOUT_STOVEAUTHUICAPTCHAWEB = 16;

  private static final int LAYOUT_STOVEAUTHUIEMAILANOTHERVERIFY = 17;

  private static final int LAYOUT_STOVEAUTHUIEMAILCHANGEPASSWORD = 18;

  private static final int LAYOUT_STOVEAUTHUIEMAILCONFIRMPASSWORD = 19;

  private static final int LAYOUT_STOVEAUTHUIEMAILFINDPASSWORD = 20;

  private static final int LAYOUT_STOVEAUTHUIEMAILLOGIN = 21;

  private static final int LAYOUT_STOVEAUTHUIEMAILREGISTER = 22;

  private static final int LAYOUT_STOVEAUTHUIEMAILRESETPASSWORD = 23;

  private static final int LAYOUT_STOVEAUTHUIEMAILVERIFY = 24;

  private static final int LAYOUT_STOVEAUTHUIEMAILVERIFYCONFIRM = 25;

  private static final int LAYOUT_STOVEAUTHUIIDENTITYVERIFICATION = 26;

  private static final int LAYOUT_STOVEAUTHUILINK = 27;

  private static final int LAYOUT_STOVEAUTHUILINKITEM = 28;

  private static final int LAYOUT_STOVEAUTHUIMAINTENANCE = 29;

  private static final int LAYOUT_STOVEAUTHUIMANAGEACCOUNT = 30;

  private static final int LAYOUT_STOVEAUTHUIMANAGEDEVICES = 31;

  private static final int LAYOUT_STOVEAUTHUINEWLOGINITEM = 32;

  private static final int LAYOUT_STOVEAUTHUIPROGRESS = 33;

  private static final int LAYOUT_STOVEAUTHUIPROGRESSFORTITLEEXIST = 34;

  private static final int LAYOUT_STOVEAUTHUISANCTION = 35;

  private static final int LAYOUT_STOVEAUTHUITERMSOFSERVICE = 36;

  private static final int LAYOUT_STOVEAUTHUITERMSOFSERVICESMALL = 37;

  private static final int LAYOUT_STOVEAUTHUIWITHDRAW = 38;

  /**
   * 39 is the highest number and equals the initial capacity given to INTERNAL_LAYOUT_ID_LOOKUP,
   * so the table holds every entry without growing.
   */
  private static final int LAYOUT_STOVEAUTHUIWITHDRAWCOMPLETED = 39;

  /**
   * Keys are R.layout resource ids and values are the local numbers above. A SparseIntArray stores
   * int keys without boxing. Its get(key) returns 0 for a missing key, which lets getDataBinder
   * reject layouts from other modules with a single comparison.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(39);

  static {
    // Each put links one layout resource to its local number. The static block runs once when the
    // class is loaded, before any override can be called, so callers never see a half-filled
    // table. A repeated key would overwrite the earlier value, leaving one local number without a
    // resource.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guid_stove_auth_ui_app_update, LAYOUT_GUIDSTOVEAUTHUIAPPUPDATE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guid_stove_auth_ui_email_find_password, LAYOUT_GUIDSTOVEAUTHUIEMAILFINDPASSWORD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guid_stove_auth_ui_email_login, LAYOUT_GUIDSTOVEAUTHUIEMAILLOGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guid_stove_auth_ui_email_register, LAYOUT_GUIDSTOVEAUTHUIEMAILREGISTER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guid_stove_auth_ui_link, LAYOUT_GUIDSTOVEAUTHUILINK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guid_stove_auth_ui_link_item, LAYOUT_GUIDSTOVEAUTHUILINKITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guid_stove_auth_ui_link_item_connected, LAYOUT_GUIDSTOVEAUTHUILINKITEMCONNECTED);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guid_stove_auth_ui_link_item_login, LAYOUT_GUIDSTOVEAUTHUILINKITEMLOGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guid_stove_auth_ui_maintenance, LAYOUT_GUIDSTOVEAUTHUIMAINTENANCE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guid_stove_auth_ui_manage_account, LAYOUT_GUIDSTOVEAUTHUIMANAGEACCOUNT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guid_stove_auth_ui_progress, LAYOUT_GUIDSTOVEAUTHUIPROGRESS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guid_stove_auth_ui_progress_for_title_exist, LAYOUT_GUIDSTOVEAUTHUIPROGRESSFORTITLEEXIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guid_stove_auth_ui_withdraw, LAYOUT_GUIDSTOVEAUTHUIWITHDRAW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guid_stove_auth_ui_withdraw_completed, LAYOUT_GUIDSTOVEAUTHUIWITHDRAWCOMPLETED);
    // Entries for the layouts without the guid_ prefix start here, in the same order as the
    // constants 15 to 39.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.stove_auth_ui_app_update, LAYOUT_STOVEAUTHUIAPPUPDATE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.stove_auth_ui_captcha_web, LAYOUT_STOVEAUTHUICAPTCHAWEB);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.stove_auth_ui_email_another_verify, LAYOUT_STOVEAUTHUIEMAILANOTHERVERIFY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.stove_auth_ui_email_change_password, LAYOUT_STOVEAUTHUIEMAILCHANGEPASSWORD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.stove_auth_ui_email_confirm_password, LAYOUT_STOVEAUTHUIEMAILCONFIRMPASSWORD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.stove_auth_ui_email_find_password, LAYOUT_STOVEAUTHUIEMAILFINDPASSWORD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.stove_auth_ui_email_login, LAYOUT_STOVEAUTHUIEMAILLOGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.stove_auth_ui_email_register, LAYOUT_STOVEAUTHUIEMAILREGISTER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.stove_auth_ui_email_reset_password, LAYOUT_STOVEAUTHUIEMAILRESETPASSWORD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.stove_auth_ui_email_verify, LAYOUT_STOVEAUTHUIEMAILVERIFY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.stove_auth_ui_email_verify_confirm, LAYOUT_STOVEAUTHUIEMAILVERIFYCONFIRM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.stove_auth_ui_identity_verification, LAYOUT_STOVEAUTHUIIDENTITYVERIFICATION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.stove_auth_ui_link, LAYOUT_STOVEAUTHUILINK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.stove_auth_ui_link_item, LAYOUT_STOVEAUTHUILINKITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.stove_auth_ui_maintenance, LAYOUT_STOVEAUTHUIMAINTENANCE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.stove_auth_ui_manage_account, LAYOUT_STOVEAUTHUIMANAGEACCOUNT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.stove_auth_ui_manage_devices, LAYOUT_STOVEAUTHUIMANAGEDEVICES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.stove_auth_ui_new_login_item, LAYOUT_STOVEAUTHUINEWLOGINITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.stove_auth_ui_progress, LAYOUT_STOVEAUTHUIPROGRESS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.stove_auth_ui_progress_for_title_exist, LAYOUT_STOVEAUTHUIPROGRESSFORTITLEEXIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.stove_auth_ui_sanction, LAYOUT_STOVEAUTHUISANCTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.stove_auth_ui_terms_of_service, LAYOUT_STOVEAUTHUITERMSOFSERVICE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.stove_auth_ui_terms_of_service_small, LAYOUT_STOVEAUTHUITERMSOFSERVICESMALL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.stove_auth_ui_withdraw, LAYOUT_STOVEAUTHUIWITHDRAW);
    // This is the last of 39 entries, and the puts must match the constants one to one. A constant
    // without an entry makes its switch case unreachable, and a layout without an entry makes
    // getDataBinder return null for it.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.stove_auth_ui_withdraw_completed, LAYOUT_STOVEAUTHUIWITHDRAWCOMPLETED);
  }

  /**
   * Returns a new list on each call, holding one mapper from
   * androidx.databinding.library.baseAdapters. The data binding library merges the mappers it is
   * given, so ids and bindings defined there are resolved along with this module's. The list is
   * sized 1 because exactly one dependency is added.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Turns a binding variable id into its name through BrIdNames. For example, 4 gives
   * "orientation" and 1 gives "data". Any id outside 0 to 4 is absent from the SparseArray, whose
   * get then returns null, so callers must handle a null name.
   */
  @Override
  public String convertBrIdToString(int localId) {
    return BrIdNames.idToName.get(localId);
  }

  /**
   * Builds the binding for a layout with one root view, going from resource id to local number,
   * local number to a switch case, then root tag to a binding class. For example, layoutId
   * R.layout.stove_auth_ui_email_login maps to 21. A root tagged
   * "layout-land/stove_auth_ui_email_login_0" then yields StoveAuthUiEmailLoginBindingLandImpl,
   * and "layout/stove_auth_ui_email_login_0" yields StoveAuthUiEmailLoginBindingImpl. Unknown
   * layouts give null; known layouts with a missing or unexpected tag throw.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // A layoutId not in the table, including one from another module, comes back as 0.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Skipping the switch for 0 reaches the final return null instead of throwing, which marks the
    // layout as not handled here. The view is only touched once the layout is known, so an unknown
    // layout never reads the view at all.
    if(localizedLayoutId > 0) {
      // The tag carries a layout/ or layout-land/ prefix before the layout name and _0, and that
      // prefix alone decides which of the two classes is built.
      final Object tag = view.getTag();
      // A known layout whose root has no tag cannot be told apart as portrait or landscape, so the
      // method stops with a RuntimeException rather than picking a class.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Every case returns a binding or throws, so no case falls through to the next or reaches
      // the final return null. Each check calls equals on the string literal, so a tag that is not
      // a String, such as an Integer, never matches and ends in the IllegalArgumentException.
      switch(localizedLayoutId) {
        // The landscape and portrait checks come in either order across the cases. The two tag
        // strings always differ, so at most one can match and the order has no effect on the
        // result.
        case  LAYOUT_GUIDSTOVEAUTHUIAPPUPDATE: {
          if ("layout-land/guid_stove_auth_ui_app_update_0".equals(tag)) {
            return new GuidStoveAuthUiAppUpdateBindingLandImpl(bindingComponent, view);
          }
          if ("layout/guid_stove_auth_ui_app_update_0".equals(tag)) {
            return new GuidStoveAuthUiAppUpdateBindingImpl(bindingComponent, view);
          }
          // Reached only when the tag is present but is neither expected string, for example
          // "layout/stove_auth_ui_app_update_0" sent with this layout's id. The message carries
          // the received tag to show which one arrived.
          throw new IllegalArgumentException("The tag for guid_stove_auth_ui_app_update is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDSTOVEAUTHUIEMAILFINDPASSWORD: {
          if ("layout/guid_stove_auth_ui_email_find_password_0".equals(tag)) {
            return new GuidStoveAuthUiEmailFindPasswordBindingImpl(bindingComponent, view);
          }
          if ("layout-land/guid_stove_auth_ui_email_find_password_0".equals(tag)) {
            return new GuidStoveAuthUiEmailFindPasswordBindingLandImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for guid_stove_auth_ui_email_find_password is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDSTOVEAUTHUIEMAILLOGIN: {
          if ("layout/guid_stove_auth_ui_email_login_0".equals(tag)) {
            return new GuidStoveAuthUiEmailLoginBindingImpl(bindingComponent, view);
          }
          if ("layout-land/guid_stove_auth_ui_email_login_0".equals(tag)) {
            return new GuidStoveAuthUiEmailLoginBindingLandImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for guid_stove_auth_ui_email_login is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDSTOVEAUTHUIEMAILREGISTER: {
          if ("layout/guid_stove_auth_ui_email_register_0".equals(tag)) {
            return new GuidStoveAuthUiEmailRegisterBindingImpl(bindingComponent, view);
          }
          if ("layout-land/guid_stove_auth_ui_email_register_0".equals(tag)) {
            return new GuidStoveAuthUiEmailRegisterBindingLandImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for guid_stove_auth_ui_email_register is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDSTOVEAUTHUILINK: {
          if ("layout-land/guid_stove_auth_ui_link_0".equals(tag)) {
            return new GuidStoveAuthUiLinkBindingLandImpl(bindingComponent, view);
          }
          if ("layout/guid_stove_auth_ui_link_0".equals(tag)) {
            return new GuidStoveAuthUiLinkBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for guid_stove_auth_ui_link is invalid. Received: " + tag);
        }
        // Only a portrait class exists for this layout. A root tagged
        // "layout-land/guid_stove_auth_ui_link_item_0" is therefore rejected by the exception
        // below rather than given the portrait class.
        case  LAYOUT_GUIDSTOVEAUTHUILINKITEM: {
          if ("layout/guid_stove_auth_ui_link_item_0".equals(tag)) {
            return new GuidStoveAuthUiLinkItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for guid_stove_auth_ui_link_item is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDSTOVEAUTHUILINKITEMCONNECTED: {
          if ("layout/guid_stove_auth_ui_link_item_connected_0".equals(tag)) {
            return new GuidStoveAuthUiLinkItemConnectedBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for guid_stove_auth_ui_link_item_connected is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDSTOVEAUTHUILINKITEMLOGIN: {
          if ("layout/guid_stove_auth_ui_link_item_login_0".equals(tag)) {
            return new GuidStoveAuthUiLinkItemLoginBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for guid_stove_auth_ui_link_item_login is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDSTOVEAUTHUIMAINTENANCE: {
          if ("layout-land/guid_stove_auth_ui_maintenance_0".equals(tag)) {
            return new GuidStoveAuthUiMaintenanceBindingLandImpl(bindingComponent, view);
          }
          if ("layout/guid_stove_auth_ui_maintenance_0".equals(tag)) {
            return new GuidStoveAuthUiMaintenanceBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for guid_stove_auth_ui_maintenance is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDSTOVEAUTHUIMANAGEACCOUNT: {
          if ("layout/guid_stove_auth_ui_manage_account_0".equals(tag)) {
            return new GuidStoveAuthUiManageAccountBindingImpl(bindingComponent, view);
          }
          if ("layout-land/guid_stove_auth_ui_manage_account_0".equals(tag)) {
            return new GuidStoveAuthUiManageAccountBindingLandImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for guid_stove_auth_ui_manage_account is invalid. Received: " + tag);
        }
        // Like the link item cases, the progress layouts accept only the layout/ tag.
        case  LAYOUT_GUIDSTOVEAUTHUIPROGRESS: {
          if ("layout/guid_stove_auth_ui_progress_0".equals(tag)) {
            return new GuidStoveAuthUiProgressBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for guid_stove_auth_ui_progress is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDSTOVEAUTHUIPROGRESSFORTITLEEXIST: {
          if ("layout/guid_stove_auth_ui_progress_for_title_exist_0".equals(tag)) {
            return new GuidStoveAuthUiProgressForTitleExistBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for guid_stove_auth_ui_progress_for_title_exist is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDSTOVEAUTHUIWITHDRAW: {
          if ("layout/guid_stove_auth_ui_withdraw_0".equals(tag)) {
            return new GuidStoveAuthUiWithdrawBindingImpl(bindingComponent, view);
          }
          if ("layout-land/guid_stove_auth_ui_withdraw_0".equals(tag)) {
            return new GuidStoveAuthUiWithdrawBindingLandImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for guid_stove_auth_ui_withdraw is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDSTOVEAUTHUIWITHDRAWCOMPLETED: {
          if ("layout-land/guid_stove_auth_ui_withdraw_completed_0".equals(tag)) {
            return new GuidStoveAuthUiWithdrawCompletedBindingLandImpl(bindingComponent, view);
          }
          if ("layout/guid_stove_auth_ui_withdraw_completed_0".equals(tag)) {
            return new GuidStoveAuthUiWithdrawCompletedBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for guid_stove_auth_ui_withdraw_completed is invalid. Received: " + tag);
        }
        // First case for the layouts without the guid_ prefix. These cases have the same shape as
        // the guid_ ones but build their own classes. A tag from one family never matches a case
        // of the other, even where the rest of the name is equal, as with the two app update
        // layouts.
        case  LAYOUT_STOVEAUTHUIAPPUPDATE: {
          if ("layout/stove_auth_ui_app_update_0".equals(tag)) {
            return new StoveAuthUiAppUpdateBindingImpl(bindingComponent, view);
          }
          if ("layout-land/stove_auth_ui_app_update_0".equals(tag)) {
            return new StoveAuthUiAppUpdateBindingLandImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for stove_auth_ui_app_update is invalid. Received: " + tag);
        }
        // The captcha layout has no landscape binding class, so a layout-land/ tag ends in the
        // exception.
        case  LAYOUT_STOVEAUTHUICAPTCHAWEB: {
          if ("layout/stove_auth_ui_captcha_web_0".equals(tag)) {
            return new StoveAuthUiCaptchaWebBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for stove_auth_ui_captcha_web is invalid. Received: " + tag);
        }
        case  LAYOUT_STOVEAUTHUIEMAILANOTHERVERIFY: {
          if ("layout-land/stove_auth_ui_email_another_verify_0".equals(tag)) {
            return new StoveAuthUiEmailAnotherVerifyBindingLandImpl(bindingComponent, view);
          }
          if ("layout/stove_auth_ui_email_another_verify_0".equals(tag)) {
            return new StoveAuthUiEmailAnotherVerifyBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for stove_auth_ui_email_another_verify is invalid. Received: " + tag);
        }
        case  LAYOUT_STOVEAUTHUIEMAILCHANGEPASSWORD: {
          if ("layout-land/stove_auth_ui_email_change_password_0".equals(tag)) {
            return new StoveAuthUiEmailChangePasswordBindingLandImpl(bindingComponent, view);
          }
          if ("layout/stove_auth_ui_email_change_password_0".equals(tag)) {
            return new StoveAuthUiEmailChangePasswordBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for stove_auth_ui_email_change_password is invalid. Received: " + tag);
        }
        case  LAYOUT_STOVEAUTHUIEMAILCONFIRMPASSWORD: {
          if ("layout/stove_auth_ui_email_confirm_password_0".equals(tag)) {
            return new StoveAuthUiEmailConfirmPasswordBindingImpl(bindingComponent, view);
          }
          if ("layout-land/stove_auth_ui_email_confirm_password_0".equals(tag)) {
            return new StoveAuthUiEmailConfirmPasswordBindingLandImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for stove_auth_ui_email_confirm_password is invalid. Received: " + tag);
        }
        case  LAYOUT_STOVEAUTHUIEMAILFINDPASSWORD: {
          if ("layout-land/stove_auth_ui_email_find_password_0".equals(tag)) {
            return new StoveAuthUiEmailFindPasswordBindingLandImpl(bindingComponent, view);
          }
          if ("layout/stove_auth_ui_email_find_password_0".equals(tag)) {
            return new StoveAuthUiEmailFindPasswordBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for stove_auth_ui_email_find_password is invalid. Received: " + tag);
        }
        // This is the case that the email login example on getDataBinder passes through: local
        // number 21, with either tag accepted.
        case  LAYOUT_STOVEAUTHUIEMAILLOGIN: {
          if ("layout/stove_auth_ui_email_login_0".equals(tag)) {
            return new StoveAuthUiEmailLoginBindingImpl(bindingComponent, view);
          }
          if ("layout-land/stove_auth_ui_email_login_0".equals(tag)) {
            return new StoveAuthUiEmailLoginBindingLandImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for stove_auth_ui_email_login is invalid. Received: " + tag);
        }
        case  LAYOUT_STOVEAUTHUIEMAILREGISTER: {
          if ("layout-land/stove_auth_ui_email_register_0".equals(tag)) {
            return new StoveAuthUiEmailRegisterBindingLandImpl(bindingComponent, view);
          }
          if ("layout/stove_auth_ui_email_register_0".equals(tag)) {
            return new StoveAuthUiEmailRegisterBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for stove_auth_ui_email_register is invalid. Received: " + tag);
        }
        case  LAYOUT_STOVEAUTHUIEMAILRESETPASSWORD: {
          if ("layout/stove_auth_ui_email_reset_password_0".equals(tag)) {
            return new StoveAuthUiEmailResetPasswordBindingImpl(bindingComponent, view);
          }
          if ("layout-land/stove_auth_ui_email_reset_password_0".equals(tag)) {
            return new StoveAuthUiEmailResetPasswordBindingLandImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for stove_auth_ui_email_reset_password is invalid. Received: " + tag);
        }
        case  LAYOUT_STOVEAUTHUIEMAILVERIFY: {
          if ("layout-land/stove_auth_ui_email_verify_0".equals(tag)) {
            return new StoveAuthUiEmailVerifyBindingLandImpl(bindingComponent, view);
          }
          if ("layout/stove_auth_ui_email_verify_0".equals(tag)) {
            return new StoveAuthUiEmailVerifyBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for stove_auth_ui_email_verify is invalid. Received: " + tag);
        }
        case  LAYOUT_STOVEAUTHUIEMAILVERIFYCONFIRM: {
          if ("layout/stove_auth_ui_email_verify_confirm_0".equals(tag)) {
            return new StoveAuthUiEmailVerifyConfirmBindingImpl(bindingComponent, view);
          }
          if ("layout-land/stove_auth_ui_email_verify_confirm_0".equals(tag)) {
            return new StoveAuthUiEmailVerifyConfirmBindingLandImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for stove_auth_ui_email_verify_confirm is invalid. Received: " + tag);
        }
        // Identity verification has a portrait class only, so any tag other than its layout/
        // string throws.
        case  LAYOUT_STOVEAUTHUIIDENTITYVERIFICATION: {
          if ("layout/stove_auth_ui_identity_verification_0".equals(tag)) {
            return new StoveAuthUiIdentityVerificationBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for stove_auth_ui_identity_verification is invalid. Received: " + tag);
        }
        case  LAYOUT_STOVEAUTHUILINK: {
          if ("layout-land/stove_auth_ui_link_0".equals(tag)) {
            return new StoveAuthUiLinkBindingLandImpl(bindingComponent, view);
          }
          if ("layout/stove_auth_ui_link_0".equals(tag)) {
            return new StoveAuthUiLinkBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for stove_auth_ui_link is invalid. Received: " + tag);
        }
        // The guid_ family has three link item layouts, each portrait only. This family has one,
        // again portrait only.
        case  LAYOUT_STOVEAUTHUILINKITEM: {
          if ("layout/stove_auth_ui_link_item_0".equals(tag)) {
            return new StoveAuthUiLinkItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for stove_auth_ui_link_item is invalid. Received: " + tag);
        }
        case  LAYOUT_STOVEAUTHUIMAINTENANCE: {
          if ("layout-land/stove_auth_ui_maintenance_0".equals(tag)) {
            return new StoveAuthUiMaintenanceBindingLandImpl(bindingComponent, view);
          }
          if ("layout/stove_auth_ui_maintenance_0".equals(tag)) {
            return new StoveAuthUiMaintenanceBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for stove_auth_ui_maintenance is invalid. Received: " + tag);
        }
        case  LAYOUT_STOVEAUTHUIMANAGEACCOUNT: {
          if ("layout/stove_auth_ui_manage_account_0".equals(tag)) {
            return new StoveAuthUiManageAccountBindingImpl(bindingComponent, view);
          }
          if ("layout-land/stove_auth_ui_manage_account_0".equals(tag)) {
            return new StoveAuthUiManageAccountBindingLandImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for stove_auth_ui_manage_account is invalid. Received: " + tag);
        }
        // Manage devices accepts a single layout/ tag and has no landscape class.
        case  LAYOUT_STOVEAUTHUIMANAGEDEVICES: {
          if ("layout/stove_auth_ui_manage_devices_0".equals(tag)) {
            return new StoveAuthUiManageDevicesBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for stove_auth_ui_manage_devices is invalid. Received: " + tag);
        }
        // The new login item has both variants, unlike the link item layouts above.
        case  LAYOUT_STOVEAUTHUINEWLOGINITEM: {
          if ("layout/stove_auth_ui_new_login_item_0".equals(tag)) {
            return new StoveAuthUiNewLoginItemBindingImpl(bindingComponent, view);
          }
          if ("layout-land/stove_auth_ui_new_login_item_0".equals(tag)) {
            return new StoveAuthUiNewLoginItemBindingLandImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for stove_auth_ui_new_login_item is invalid. Received: " + tag);
        }
        case  LAYOUT_STOVEAUTHUIPROGRESS: {
          if ("layout/stove_auth_ui_progress_0".equals(tag)) {
            return new StoveAuthUiProgressBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for stove_auth_ui_progress is invalid. Received: " + tag);
        }
        case  LAYOUT_STOVEAUTHUIPROGRESSFORTITLEEXIST: {
          if ("layout/stove_auth_ui_progress_for_title_exist_0".equals(tag)) {
            return new StoveAuthUiProgressForTitleExistBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for stove_auth_ui_progress_for_title_exist is invalid. Received: " + tag);
        }
        case  LAYOUT_STOVEAUTHUISANCTION: {
          if ("layout-land/stove_auth_ui_sanction_0".equals(tag)) {
            return new StoveAuthUiSanctionBindingLandImpl(bindingComponent, view);
          }
          if ("layout/stove_auth_ui_sanction_0".equals(tag)) {
            return new StoveAuthUiSanctionBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for stove_auth_ui_sanction is invalid. Received: " + tag);
        }
        // The two terms of service layouts, 36 and 37, are separate resources with separate
        // classes. Each accepts only its own layout/ tag, so the tag of one never builds the
        // other.
        case  LAYOUT_STOVEAUTHUITERMSOFSERVICE: {
          if ("layout/stove_auth_ui_terms_of_service_0".equals(tag)) {
            return new StoveAuthUiTermsOfServiceBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for stove_auth_ui_terms_of_service is invalid. Received: " + tag);
        }
        case  LAYOUT_STOVEAUTHUITERMSOFSERVICESMALL: {
          if ("layout/stove_auth_ui_terms_of_service_small_0".equals(tag)) {
            return new StoveAuthUiTermsOfServiceSmallBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for stove_auth_ui_terms_of_service_small is invalid. Received: " + tag);
        }
        case  LAYOUT_STOVEAUTHUIWITHDRAW: {
          if ("layout-land/stove_auth_ui_withdraw_0".equals(tag)) {
            return new StoveAuthUiWithdrawBindingLandImpl(bindingComponent, view);
          }
          if ("layout/stove_auth_ui_withdraw_0".equals(tag)) {
            return new StoveAuthUiWithdrawBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for stove_auth_ui_withdraw is invalid. Received: " + tag);
        }
        // Last case. INTERNAL_LAYOUT_ID_LOOKUP holds only the values 1 to 39, so no number above 0
        // can miss every case and the switch needs no default branch.
        case  LAYOUT_STOVEAUTHUIWITHDRAWCOMPLETED: {
          if ("layout-land/stove_auth_ui_withdraw_completed_0".equals(tag)) {
            return new StoveAuthUiWithdrawCompletedBindingLandImpl(bindingComponent, view);
          }
          if ("layout/stove_auth_ui_withdraw_completed_0".equals(tag)) {
            return new StoveAuthUiWithdrawCompletedBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for stove_auth_ui_withdraw_completed is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layouts not in INTERNAL_LAYOUT_ID_LOOKUP, since every case above either
    // returns or throws.
    return null;
  }

  /**
   * Reverse of the tag check in getDataBinder: turns a root view tag back into the layout resource
   * id. Both tags of one layout give the same id. For example,
   * "layout-land/stove_auth_ui_sanction_0" and "layout/stove_auth_ui_sanction_0" both return
   * R.layout.stove_auth_ui_sanction. A result of 0 means the tag is not known here.
   */
  @Override
  public int getLayoutId(String tag) {
    // No null key is ever stored, so HashMap.get(null) would also give null and then 0. This early
    // return only saves the lookup; both paths yield 0.
    if (tag == null) {
      return 0;
    }
    // Lookups are exact and case-sensitive. A tag that differs in prefix, case or suffix, such as
    // "layout/stove_auth_ui_sanction_1", is not found.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // Unboxes the stored Integer. The null test must come first, because unboxing null throws a
    // NullPointerException.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Handles a binding whose layout spans several root views. Inputs are checked as in the
   * single-view method, but no case here builds a binding from an array of views. For a known
   * layout it only demands a tag on the first view, and then every path returns null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // A null or empty array returns null before views[0] is read, which would otherwise throw.
    if(views == null || views.length == 0) {
      return null;
    }
    // Same lookup as the single-view method; 0 means the layout is not in this mapper.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is read; the other views in the array are never touched.
      final Object tag = views[0].getTag();
      if(tag == null) {
        // A known layout with an untagged first view throws, following the single-view rule. A
        // tagged first view falls through to the return below.
        throw new RuntimeException("view must have a tag");
      }
    }
    // Returned alike for unknown layouts and for known layouts whose first view has a tag.
    return null;
  }

  // Maps layout tags to layout resource ids.
  public static final class InnerLayoutIdLookup {
    /**
     * The initial capacity of 65 equals the number of tags stored: 26 layouts with both a layout/
     * and a layout-land/ tag give 52, plus 13 layouts with a portrait tag only. The map is filled
     * once in the static block, and within this class only getLayoutId reads it.
     */
    public static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(65);

    static {
      // Keys are the exact tag strings that getDataBinder compares against, and each must stay
      // identical to its literal there. Values are R.layout ids, not local numbers, so the two
      // keys of one layout map to the same value.
      sKeys.put("layout-land/guid_stove_auth_ui_app_update_0", R.layout.guid_stove_auth_ui_app_update);
      sKeys.put("layout/guid_stove_auth_ui_app_update_0", R.layout.guid_stove_auth_ui_app_update);
      sKeys.put("layout/guid_stove_auth_ui_email_find_password_0", R.layout.guid_stove_auth_ui_email_find_password);
      sKeys.put("layout-land/guid_stove_auth_ui_email_find_password_0", R.layout.guid_stove_auth_ui_email_find_password);
      sKeys.put("layout/guid_stove_auth_ui_email_login_0", R.layout.guid_stove_auth_ui_email_login);
      sKeys.put("layout-land/guid_stove_auth_ui_email_login_0", R.layout.guid_stove_auth_ui_email_login);
      sKeys.put("layout/guid_stove_auth_ui_email_register_0", R.layout.guid_stove_auth_ui_email_register);
      sKeys.put("layout-land/guid_stove_auth_ui_email_register_0", R.layout.guid_stove_auth_ui_email_register);
      sKeys.put("layout-land/guid_stove_auth_ui_link_0", R.layout.guid_stove_auth_ui_link);
      sKeys.put("layout/guid_stove_auth_ui_link_0", R.layout.guid_stove_auth_ui_link);
      // The three link item layouts appear from here with a portrait key only, matching their
      // single-branch cases in getDataBinder.
      sKeys.put("layout/guid_stove_auth_ui_link_item_0", R.layout.guid_stove_auth_ui_link_item);
      sKeys.put("layout/guid_stove_auth_ui_link_item_connected_0", R.layout.guid_stove_auth_ui_link_item_connected);
      sKeys.put("layout/guid_stove_auth_ui_link_item_login_0", R.layout.guid_stove_auth_ui_link_item_login);
      sKeys.put("layout-land/guid_stove_auth_ui_maintenance_0", R.layout.guid_stove_auth_ui_maintenance);
      sKeys.put("layout/guid_stove_auth_ui_maintenance_0", R.layout.guid_stove_auth_ui_maintenance);
      sKeys.put("layout/guid_stove_auth_ui_manage_account_0", R.layout.guid_stove_auth_ui_manage_account);
      sKeys.put("layout-land/guid_stove_auth_ui_manage_account_0", R.layout.guid_stove_auth_ui_manage_account);
      sKeys.put("layout/guid_stove_auth_ui_progress_0", R.layout.guid_stove_auth_ui_progress);
      sKeys.put("layout/guid_stove_auth_ui_progress_for_title_exist_0", R.layout.guid_stove_auth_ui_progress_for_title_exist);
      sKeys.put("layout/guid_stove_auth_ui_withdraw_0", R.layout.guid_stove_auth_ui_withdraw);
      sKeys.put("layout-land/guid_stove_auth_ui_withdraw_0", R.layout.guid_stove_auth_ui_withdraw);
      sKeys.put("layout-land/guid_stove_auth_ui_withdraw_completed_0", R.layout.guid_stove_auth_ui_withdraw_completed);
      sKeys.put("layout/guid_stove_auth_ui_withdraw_completed_0", R.layout.guid_stove_auth_ui_withdraw_completed);
      // Keys for the layouts without the guid_ prefix follow, in the same order as their
      // constants.
      sKeys.put("layout/stove_auth_ui_app_update_0", R.layout.stove_auth_ui_app_update);
      sKeys.put("layout-land/stove_auth_ui_app_update_0", R.layout.stove_auth_ui_app_update);
      sKeys.put("layout/stove_auth_ui_captcha_web_0", R.layout.stove_auth_ui_captcha_web);
      sKeys.put("layout-land/stove_auth_ui_email_another_verify_0", R.layout.stove_auth_ui_email_another_verify);
      sKeys.put("layout/stove_auth_ui_email_another_verify_0", R.layout.stove_auth_ui_email_another_verify);
      sKeys.put("layout-land/stove_auth_ui_email_change_password_0", R.layout.stove_auth_ui_email_change_password);
      sKeys.put("layout/stove_auth_ui_email_change_password_0", R.layout.stove_auth_ui_email_change_password);
      sKeys.put("layout/stove_auth_ui_email_confirm_password_0", R.layout.stove_auth_ui_email_confirm_password);
      sKeys.put("layout-land/stove_auth_ui_email_confirm_password_0", R.layout.stove_auth_ui_email_confirm_password);
      sKeys.put("layout-land/stove_auth_ui_email_find_password_0", R.layout.stove_auth_ui_email_find_password);
      sKeys.put("layout/stove_auth_ui_email_find_password_0", R.layout.stove_auth_ui_email_find_password);
      sKeys.put("layout/stove_auth_ui_email_login_0", R.layout.stove_auth_ui_email_login);
      sKeys.put("layout-land/stove_auth_ui_email_login_0", R.layout.stove_auth_ui_email_login);
      sKeys.put("layout-land/stove_auth_ui_email_register_0", R.layout.stove_auth_ui_email_register);
      sKeys.put("layout/stove_auth_ui_email_register_0", R.layout.stove_auth_ui_email_register);
      sKeys.put("layout/stove_auth_ui_email_reset_password_0", R.layout.stove_auth_ui_email_reset_password);
      sKeys.put("layout-land/stove_auth_ui_email_reset_password_0", R.layout.stove_auth_ui_email_reset_password);
      sKeys.put("layout-land/stove_auth_ui_email_verify_0", R.layout.stove_auth_ui_email_verify);
      sKeys.put("layout/stove_auth_ui_email_verify_0", R.layout.stove_auth_ui_email_verify);
      sKeys.put("layout/stove_auth_ui_email_verify_confirm_0", R.layout.stove_auth_ui_email_verify_confirm);
      sKeys.put("layout-land/stove_auth_ui_email_verify_confirm_0", R.layout.stove_auth_ui_email_verify_confirm);
      sKeys.put("layout/stove_auth_ui_identity_verification_0", R.layout.stove_auth_ui_identity_verification);
      sKeys.put("layout-land/stove_auth_ui_link_0", R.layout.stove_auth_ui_link);
      sKeys.put("layout/stove_auth_ui_link_0", R.layout.stove_auth_ui_link);
      sKeys.put("layout/stove_auth_ui_link_item_0", R.layout.stove_auth_ui_link_item);
      sKeys.put("layout-land/stove_auth_ui_maintenance_0", R.layout.stove_auth_ui_maintenance);
      sKeys.put("layout/stove_auth_ui_maintenance_0", R.layout.stove_auth_ui_maintenance);
      sKeys.put("layout/stove_auth_ui_manage_account_0", R.layout.stove_auth_ui_manage_account);
      sKeys.put("layout-land/stove_auth_ui_manage_account_0", R.layout.stove_auth_ui_manage_account);
      sKeys.put("layout/stove_auth_ui_manage_devices_0", R.layout.stove_auth_ui_manage_devices);
      sKeys.put("layout/stove_auth_ui_new_login_item_0", R.layout.stove_auth_ui_new_login_item);
      sKeys.put("layout-land/stove_auth_ui_new_login_item_0", R.layout.stove_auth_ui_new_login_item);
      sKeys.put("layout/stove_auth_ui_progress_0", R.layout.stove_auth_ui_progress);
      sKeys.put("layout/stove_auth_ui_progress_for_title_exist_0", R.layout.stove_auth_ui_progress_for_title_exist);
      sKeys.put("layout-land/stove_auth_ui_sanction_0", R.layout.stove_auth_ui_sanction);
      sKeys.put("layout/stove_auth_ui_sanction_0", R.layout.stove_auth_ui_sanction);
      sKeys.put("layout/stove_auth_ui_terms_of_service_0", R.layout.stove_auth_ui_terms_of_service);
      sKeys.put("layout/stove_auth_ui_terms_of_service_small_0", R.layout.stove_auth_ui_terms_of_service_small);
      sKeys.put("layout-land/stove_auth_ui_withdraw_0", R.layout.stove_auth_ui_withdraw);
      sKeys.put("layout/stove_auth_ui_withdraw_0", R.layout.stove_auth_ui_withdraw);
      sKeys.put("layout-land/stove_auth_ui_withdraw_completed_0", R.layout.stove_auth_ui_withdraw_completed);
      // This is the last of the 65 entries. Removing a tag here makes getLayoutId return 0 for it
      // while getDataBinder still accepts it, so the two lists must change together.
      sKeys.put("layout/stove_auth_ui_withdraw_completed_0", R.layout.stove_auth_ui_withdraw_completed);
    }
  }

  // Maps binding ids to their variable names.
  public static final class BrIdNames {
    /**
     * Capacity 5 matches the five ids, 0 to 4, put below. convertBrIdToString returns a name for
     * exactly those values and null for any other.
     */
    public static final SparseArray<String> idToName = new SparseArray<String>(5);

    static {
      idToName.put(0, "_all");
      idToName.put(1, "data");
      // Names are stored exactly as written. Each id must keep the value its variable uses in the
      // bindings, or convertBrIdToString reports the wrong name for it.
      idToName.put(2, "equalNewPassword");
      idToName.put(3, "incorrectCurrentPassword");
      idToName.put(4, "orientation");
    }
  }
}
