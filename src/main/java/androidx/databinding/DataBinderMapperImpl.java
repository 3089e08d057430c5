package androidx.databinding;

/**
 * The app's binding mapper, as the Android build generates it (no data-binding compiler runs here):
 * DataBindingUtil loads it by this name. It adds the app module's mapper, which brings in the
 * modules it depends on (kr.ixralio.miscsdk, kr.ixralio.stovesdk and through it the SDK's).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new kr.ixralio.ssrdev.DataBinderMapperImpl());
  }
}
