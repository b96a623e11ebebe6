/*
 * Describes one selectable server and converts it to and from a semicolon-separated line. parse
 * reads name;host;country;banned, e.g. "PRO1;h;ES;false", and marks a server premium when its name
 * starts with "PRO", so serialize does not store that flag. Sorting puts premium servers first,
 * then orders servers by name.
 */
package kano.proxy.agent;

public final class ProxyServer implements Comparable<ProxyServer>
{
    public String name;

    public String host;

    public String country;

    public boolean banned;

    public boolean premium;

    @Override
    public final String toString()
    {
        return name + "[" + country + "]" +  (banned ? " (*)" : "") ;
    }

    public final String serialize()
    {
        return name + ";" + host + ";" + country + ";"
                    + (banned ? "true" : "false");
    }

    public static ProxyServer parse(String str)
    {
        ProxyServer proxy= new ProxyServer();
        // A line with fewer than four fields makes the array index throw.
        String[] ser= str.split(";");
        proxy.name= ser[0];
        proxy.host= ser[1];
        proxy.country= ser[2];
        proxy.banned= Boolean.valueOf(ser[3]);
        proxy.premium= (proxy.name.startsWith("PRO"));
        return proxy;
    }

    public final int compareTo(ProxyServer second)
    {
        if (premium && !second.premium) return -1;
        else if (!premium && second.premium) return 1;
        return name.compareTo(second.name);
    }
}
