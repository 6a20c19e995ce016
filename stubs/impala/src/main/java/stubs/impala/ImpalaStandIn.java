package stubs.impala;

import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.hive.thriftserver.HiveThriftServer2;

/**
 * Stand-in for Impala (not Impala): starts Apache Spark's Thrift Server in local mode with one shared
 * session, so that the functions registered here are seen by every JDBC connection
 * (jdbc:hive2://127.0.0.1:10000/default). Settings come as -Dspark.* system properties from
 * scripts/start-compute-services.sh.
 */
public class ImpalaStandIn {

    public static void main(String[] args) throws Exception {
        SparkSession spark = SparkSession.builder()
                .appName("impala-stand-in")
                .withExtensions(new ImpalaExtensions())
                .enableHiveSupport()
                .getOrCreate();
        ImpalaFunctions.register(spark);
        HiveThriftServer2.startWithContext(spark.sqlContext());
        System.out.println("impala stand-in ready");
        Thread.currentThread().join();
    }
}
