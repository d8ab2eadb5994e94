/*
 * Ties a value to a target through an optional consumer, which receives each written value, and an
 * optional provider, which supplies read values. Reads prefer the provider, so with one set, the
 * field only records the last write.
 */
package cn.uc.android.lib.valuebinding.binding;

public class ValueBinding<C, T> {
    private C target;
    private T value;
    private ValueProvider<C, T> provider;
    private ValueConsumer<C, T> consumer;
    /**
     * tag could be used to hold more data or configuration
     */
    private Object tag;

    public ValueBinding() {
        this(null, null, null, null);
    }

    public ValueBinding(T value) {
        this(null, value, null, null);
    }

    public ValueBinding(C target, ValueConsumer<C, T> consumer) {
        this(target, null, null, consumer);
    }

    public ValueBinding(C target, T value, ValueProvider<C, T> provider, ValueConsumer<C, T> consumer) {
        this.target = target;
        this.value = value;
        this.consumer = consumer;
        this.provider = provider;

        // The initial value is pushed to the consumer only when both are non-null; a null start
        // value is stored silently.
        if (value != null && consumer != null) {
            this.consumer.consume(getTarget(), value);
        }
    }

    public final C getTarget() {
        return target;
    }

    /**
     * Unlike the constructor, this also passes null to the consumer, and the consumer runs before
     * the field changes.
     */
    public final void setValue(T value) {
        if (this.consumer != null) {
            this.consumer.consume(getTarget(), value);
        }
        this.value = value;
    }

    public final T getValue() {
        if (this.provider != null) {
            return this.provider.provide(getTarget());
        } else {
            return this.value;
        }
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public <T> T getTag() {
        return (T) tag;
    }

    // ---------------------------------- API ----------------------------------

    public interface ValueConsumer<C, T> {
        void consume(C target, T value);
    }

    public interface ValueProvider<C, T> {
        T provide(C target);
    }
}
