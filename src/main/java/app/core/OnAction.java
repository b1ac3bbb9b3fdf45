package app.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime marker for methods, tied to a {@link ComponentLifecycle.Event}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnAction {

    /**
     * @return the event tied to the annotated method
     */
    ComponentLifecycle.Event value();
}
