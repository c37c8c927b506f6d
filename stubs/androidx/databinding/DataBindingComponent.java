// Stand-in for the data binding runtime (not served here): the component that binding adapters
// come from.
package androidx.databinding;

public interface DataBindingComponent {
}
