package androidx.databinding;

/**
 * The app's binding mapper, as the Android build generates it (no data-binding compiler runs here):
 * DataBindingUtil loads it by this name. The generated one adds the app module's mapper
 * (kr.ixralio.ssrdev), which brings in the modules it depends on (kr.ixralio.miscsdk,
 * kr.ixralio.stovesdk and through it the SDK's). While that chain is out of the build (it joins the
 * auth UI's mapper), the SDK view module's mapper is added directly.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.fenvozo.view.DataBinderMapperImpl());
  }
}
