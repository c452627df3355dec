package tmpx;

import org.junit.runner.Description;
import org.junit.runner.FilterFactory;
import org.junit.runner.FilterFactoryParams;
import org.junit.runner.manipulation.Filter;

/** Temporary (helper's own debugging; removed before the report). */
public class OnlyMethod implements FilterFactory {
    public Filter createFilter(final FilterFactoryParams aParams) {
        return new Filter() {
            public boolean shouldRun(Description d) {
                return d.getMethodName() == null || aParams.getArgs().contains(d.getMethodName());
            }
            public String describe() { return "only " + aParams.getArgs(); }
        };
    }
}
