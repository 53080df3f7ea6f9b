// The app's DataBindingComponent, which the data binding compiler generates (empty: the app has no @BindingAdapter methods).
package androidx.databinding;

public interface DataBindingComponent {
}
