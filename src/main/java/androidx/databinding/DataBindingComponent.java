package androidx.databinding;

/**
 * The app's binding component, as the Android build generates it (no data-binding compiler runs
 * here): the binding adapters of the app and its libraries are all static, so it has no members.
 */
public interface DataBindingComponent {
}
