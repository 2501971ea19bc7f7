package org.selrizo.common;

import java.text.DateFormat;
import java.time.Duration;

/**
 * Useful global constants. Mainly grade application constants.
 *
 */
public class GradeConstants {

    /**
     * Base path for grade services.
     */
    public static final String service_root = "/service";
    /**
     * Root package.
     */
    public static final String root_pkg = "org.selrizo";
    /**
     * Name of the config property
     */
    public static final String config_property = "grade.config";
    /**
     * Default configuration file
     */
    public static final String config_filename = "grade.json";

    /**
     * Test default for production endpoint
     */
    public static final String test_prod_endpoint = "registry";
    /**
     * Test default for staging endpoint
     */
    public static final String test_staging_endpoint = "sources";
    /**
     * Test default for upload endpoint
     */
    public static final String test_upload_endpoint = "upload";
    /**
     * Test default for catalogue endpoint
     */
    public static final String test_catalogue_endpoint = "tasks";

    /**
     * Parameter for dataset maintenance.
     */
    public static final String all_datasets = "all_datasets";

    /**
     * Parameter for task maintenance.
     */
    public static final String all_tasks = "all_tasks";

    /**
     * Base GRADE domain
     */
    public static final String base_domain = "http://data.lattice.example";
    /**
     * Application vocabulary
     */
    public static final String app_vocab = base_domain + "/onto";
    /**
     * Root grade identifier.
     */
    public static final String grade_root = app_vocab + "#root";

    /*
     * 
     * Constants for JSON properties (Tasks and Datasets)
     * 
     */
    public static final String grade_id = "id";
    /**
     * These keys become property names in task and dataset JSON. Changing a value renames that
     * field in every document built with it.
     */
    public static final String grade_uri = "uri";
    public static final String grade_name = "name";
    public static final String grade_label = "label";
    public static final String grade_size = "size";
    public static final String grade_graph = "graph";
    public static final String grade_status = "status";

    public static final String query_datasets = "datasets";
    public static final String query_target = "target";
    public static final String query_expression = "expression";
    public static final String query_parameters = "parameters";
    public static final String query_note = "note";

    public static final String endpoint_locked = "locked";
    /**
     * This key contains a space and must be matched exactly as written, space included.
     */
    public static final String endpoint_update_uri = "update uri";

    /**
     * Normal execution
     */
    public static final int normal = 1;
    /**
     * DryRun execution
     */
    public static final int test = 100;

    /*
     *  
     * Query result limit and offset.
     * 
     */

    public static final String result_offset_param = "grade_offset";
    public static final String result_limit_param = "grade_limit";

    /**
     * Kept as strings rather than numbers. The default of 100 must stay at or below the cap of
     * 300.
     */
    public static final String default_result_limit = "100";
    public static final String max_result_limit = "300";

    /**
     * Maximum duration of DryRun executions.
     */
    public static final Duration max_dryrun_execution_lifetime = Duration.ofHours(6);

    /**
     * Maximum number of executions (dryrun and normal) in pool
     */
    public static final int execution_max_pool_size = 100;
    /**
     * Maximum number of dryrun executions in pool
     */
    public static final int dryrun_execution_max_pool_size = 25;

    /**
     * Long date and long time style, using the JVM default locale and time zone as they are when
     * this class loads.
     */
    public static DateFormat dates = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
}
