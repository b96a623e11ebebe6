package kano.proxy.agent;

public final class ProxyServer implements Comparable
{
    public String name;

    public String host;

    public String category;

    public boolean starred;

    public boolean premium;

    @Override
    public final String toString()
    {
        return name + "[" + category + "]" +  (starred ? " (*)" : "") ;
    }

    public final String serialize()
    {
        return name + ";" + host + ";" + category + ";"
                    + (starred ? "true" : "false");
    }

    public static ProxyServer parse(String str)
    {
        ProxyServer proxy= new ProxyServer();
        String[] ser= str.split(";");
        proxy.name= ser[0];
        proxy.host= ser[1];
        proxy.category= ser[2];
        proxy.starred= Boolean.valueOf(ser[3]);
        proxy.premium= (proxy.name.startsWith("PRO"));
        return proxy;
    }

    public final int compareTo(Object o)
    {
        ProxyServer second= (ProxyServer) o;
        if (premium && !second.premium) return -1;
        else if (!premium && second.premium) return 1;
        return name.compareTo(second.name);
    }
}
