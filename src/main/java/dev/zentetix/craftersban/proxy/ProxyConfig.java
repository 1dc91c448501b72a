/*
 * Mutable settings holder for the proxy side: three switches for network-wide behaviour
 * (broadcasting, kicking from every server, lockdown) plus database connection details. A loader
 * fills it through the setters, and any field it never sets keeps the initial value declared here.
 * No setter checks its input, so null strings and any port number are stored as given.
 */
package dev.zentetix.craftersban.proxy;

/** Settings of proxy-config.yml; each field starts at the fallback ProxyConfigLoader uses. */
public class ProxyConfig {

    private String networkName = "MyNetwork";
    /**
     * All three network switches start enabled, so an empty settings file gives full network-wide
     * behaviour.
     */
    private boolean broadcastNetworkWide = true;
    private boolean kickFromAllServers = true;
    private boolean networkLockdown = true;
    /**
     * Free text rather than an enum, so nothing here limits it to known database kinds or
     * normalises its case.
     */
    private String databaseType = "h2";
    private String host = "localhost";
    /**
     * 3306 is the usual MySQL port.
     */
    private int port = 3306;
    /**
     * Database name, unrelated to the network name; note that getName returns this field, not
     * getNetworkName.
     */
    private String name = "craftersban";
    private String username = "root";
    /**
     * Held as plain text and returned unchanged by getPassword.
     */
    private String password = "";

    public String getNetworkName()                 { return networkName; }
    public void setNetworkName(String networkName) { this.networkName = networkName; }
    public boolean isBroadcastNetworkWide()        { return broadcastNetworkWide; }
    public void setBroadcastNetworkWide(boolean broadcastNetworkWide) { this.broadcastNetworkWide = broadcastNetworkWide; }
    public boolean isKickFromAllServers()          { return kickFromAllServers; }
    public void setKickFromAllServers(boolean kickFromAllServers) { this.kickFromAllServers = kickFromAllServers; }
    public boolean isNetworkLockdown()             { return networkLockdown; }
    public void setNetworkLockdown(boolean networkLockdown) { this.networkLockdown = networkLockdown; }
    public String getDatabaseType()                { return databaseType; }
    public void setDatabaseType(String databaseType) { this.databaseType = databaseType; }
    public String getHost()                        { return host; }
    public void setHost(String host)               { this.host = host; }
    public int getPort()                           { return port; }
    public void setPort(int port)                  { this.port = port; }
    public String getName()                        { return name; }
    public void setName(String name)               { this.name = name; }
    public String getUsername()                    { return username; }
    public void setUsername(String username)       { this.username = username; }
    public String getPassword()                    { return password; }
    public void setPassword(String password)       { this.password = password; }
}
