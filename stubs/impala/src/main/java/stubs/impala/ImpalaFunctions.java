package stubs.impala;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.api.java.UDF2;
import org.apache.spark.sql.types.DataTypes;

/**
 * Stand-in for Impala (not Impala): the Impala built-in functions that the compute jobs call and Spark
 * lacks, registered in the shared session at start.
 */
public class ImpalaFunctions {

    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd[ HH:mm:ss[.SSSSSSSSS]]");

    public static void register(SparkSession spark) {
        // hours_add(timestamp, int): a string argument is read as a timestamp, as Impala does; the result is
        // given as Impala prints a timestamp (yyyy-MM-dd HH:mm:ss, fraction only when not zero)
        spark.udf().register("hours_add", (UDF2<Object, Object, String>) (ts, n) -> {
            LocalDateTime t = toDateTime(ts);
            return t == null || n == null ? null : format(t.plusHours(((Number) n).longValue()));
        }, DataTypes.StringType);
        // bitand(a, b)
        spark.udf().register("bitand", (UDF2<Object, Object, Long>) (a, b) ->
                a == null || b == null ? null : ((Number) a).longValue() & ((Number) b).longValue(),
                DataTypes.LongType);
    }

    static String format(LocalDateTime t) {
        String s = t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        return t.getNano() == 0 ? s : s + "." + String.format("%09d", t.getNano());
    }

    static LocalDateTime toDateTime(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Timestamp) {
            return ((Timestamp) v).toLocalDateTime();
        }
        if (v instanceof LocalDateTime) {
            return (LocalDateTime) v;
        }
        if (v instanceof java.sql.Date) {
            return ((java.sql.Date) v).toLocalDate().atStartOfDay();
        }
        String s = v.toString().trim();
        try {
            return s.length() == 10 ? java.time.LocalDate.parse(s).atStartOfDay() : LocalDateTime.parse(s, TS);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
