/*
 * Lets a component receive and expose its AbstractConfiguration.
 */
package es.udc.gac.flamemr.core.conf;

public interface Configurable {
	void setConf(AbstractConfiguration conf);
	AbstractConfiguration getConf();
}
