package shz.jdbc.annotation.query;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Where {
    /**
     * The column the parameter is compared with; the processor fills in the parameter's name.
     */
    String column() default "";
}
