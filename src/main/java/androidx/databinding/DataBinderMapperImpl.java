package androidx.databinding;

/**
 * The app's binding mapper, as the Android build generates it (no data-binding compiler runs here):
 * DataBindingUtil loads it by this name. The generated one adds the app module's mapper
 * (kr.ixralio.ssrdev), which brings in the modules it depends on (kr.ixralio.miscsdk,
 * kr.ixralio.stovesdk and through it the SDK's: com.fenvozo.auth.ui, com.fenvozo.view).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new kr.ixralio.ssrdev.DataBinderMapperImpl());
  }
}
