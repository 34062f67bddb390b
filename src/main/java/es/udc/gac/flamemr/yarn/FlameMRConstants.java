/*
 * Defines the string keys under which job settings reach the worker containers as environment
 * variables, which Worker.init looks up in System.getenv(). Shipped files are described by triples
 * of location, timestamp and length keys, and further keys carry the worker's numeric id and its
 * local directory.
 */
package es.udc.gac.flamemr.yarn;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;

@InterfaceAudience.Public
@InterfaceStability.Unstable
/**
 * Names of the environment variables used to pass job settings to the YARN containers.
 */
public class FlameMRConstants {

    /**
     * The LOCATION, TIMESTAMP and LEN keys form triples, each triple describing one file.
     */
    public static final String JOBJARLOCATION = "FLAMEMRJOBJARLOCATION";

    public static final String JOBJARTIMESTAMP =  "FLAMEMRJOBJARTIMESTAMP";

    public static final String JOBJARLEN = "FLAMEMRJOBJARLEN";

    public static final String USERJARLOCATION = "FLAMEMRUSERJARLOCATION";

    public static final String USERJARTIMESTAMP = "FLAMEMRUSERJARTIMESTAMP";

    public static final String USERJARLEN = "FLAMEMRUSERJARLEN";

    public static final String TIMELINEDOMAIN = "FLAMEMRTIMELINEDOMAIN";

    public static final String LOCALRESOURCESDIR = "FLAMEMRLOCALRESOURCESDIR";

    public static final String SPLITSFILELOCATION = "FLAMEMRSPLITSFILELOCATION";

    public static final String SPLITSFILETIMESTAMP = "FLAMEMRSPLITSFILETIMESTAMP";

    public static final String SPLITSFILELEN = "FLAMEMRSPLITSFILELEN";

    public static final String WORKERSFILELOCATION = "FLAMEMRWORKERSFILELOCATION";

    public static final String WORKERSFILETIMESTAMP = "FLAMEMRWORKERSFILETIMESTAMP";

    public static final String WORKERSFILELEN = "FLAMEMRWORKERSFILELEN";

    /**
     * Worker parses this value with Integer.parseInt, so it must hold a decimal integer.
     */
    public static final String WORKERID = "FLAMEMRWORKERID";

    /**
     * For the configuration, splits and workers files, Worker rejects a non-empty location whose
     * timestamp or length is missing or not positive.
     */
    public static final String CONFFILELOCATION = "FLAMEMRCONFFILELOCATION";

    public static final String CONFFILETIMESTAMP = "FLAMEMRCONFFILETIMESTAMP";

    public static final String CONFFILELEN = "FLAMEMRCONFFILELEN";

    /**
     * Worker copies this value into its configuration under the property worker.local.directory.
     */
    public static final String WORKERLOCALDIR = "FLAMEMRWORKERLOCALDIR";
    
    public static final String CLIENTHOSTNAME = "FLAMEMRCLIENTHOSTNAME";
    
    public static final String CLIENTPORT = "FLAMEMRCLIENTPORT";
}
