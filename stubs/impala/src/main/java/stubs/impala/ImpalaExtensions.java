package stubs.impala;

import org.apache.spark.sql.SparkSessionExtensions;
import scala.Function1;
import scala.runtime.BoxedUnit;

/**
 * Stand-in for Impala (not Impala): Spark session extension that installs the Impala dialect parser
 * ({@link ImpalaParser}: Kudu's `upsert into` and `delete from` run as overwrites, by the primary key the
 * table declares in its TBLPROPERTIES for upsert).
 */
public class ImpalaExtensions implements Function1<SparkSessionExtensions, BoxedUnit> {

    @Override
    public BoxedUnit apply(SparkSessionExtensions extensions) {
        extensions.injectParser((session, delegate) -> new ImpalaParser(session, delegate));
        return BoxedUnit.UNIT;
    }
}
