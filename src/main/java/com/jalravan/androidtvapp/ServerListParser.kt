/*
 * Reads an XML server list from a stream with a pull parser and publishes what it finds through
 * DataHolder. parse sets up the parser and closes the stream, and parseRegions walks every event
 * once. It collects region names from Region tags and published servers from Server tags. At the
 * end it stores the region map, the servers grouped by region number and their .ovpn file names
 * into DataHolder.
 */
package com.jalravan.androidtvapp

import android.util.Xml
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser

object ServerListParser {

    /**
     * Returns the region map, but its main effect is replacing DataHolder.regions, servers and
     * openvpnfiles with new collections built in this one pass.
     */
    private fun parseRegions(parser:XmlPullParser):MutableMap<Int,String> {
        // -1 matches no event type, so the first pass only calls next(), which moves the parser
        // onto its first event.
        var eventType = -1
        var name = ""
        val regions = mutableMapOf<Int,String>()
        val servers = mutableMapOf<Int,ArrayList<String>>()
        val openvpnfiles = ArrayList<String>()

        while (eventType!= XmlPullParser.END_DOCUMENT){
            when(eventType){
                XmlPullParser.START_TAG->{
                    name = parser.name
                    if (name == "Server"){
                        var status = parser.getAttributeValue(null,"Status")
                        // Only servers with status 1 are published
                        if (status.toInt()==1){
                            val region = parser.getAttributeValue(null,"Region")
                            val server = parser.getAttributeValue(null,"Server")
                            // Example: a Server value of a.b.c gives the file name a_b_c.ovpn; one
                            // name is added per published server, duplicates included.
                            val filename = server.replace('.','_') + ".ovpn"
                            openvpnfiles.add(filename)
                            // Servers are grouped by region number, keeping document order within
                            // each region.
                            if (servers.containsKey(region.toInt())){
                                val list = servers.get(region.toInt())
                                list?.add(server)
                            } else {
                                val list = ArrayList<String>()
                                list.add(server)
                                servers[region.toInt()] = list
                            }

                            TLogger.writeln("region:"+ region.toInt() + "server:" + server )

                        }
                    }
                    // Region tags map the integer No attribute to the region name; a repeated No
                    // keeps the last name seen.
                    if (name == "Region") {
                        val id = parser.getAttributeValue(null, "No")
                        val region = parser.getAttributeValue(null, "Region")
                        regions[id.toInt()] = region
                        TLogger.writeln("region:" + region)
                    }

                }
            }
            eventType = parser.next()
        }
        // Assigned only after END_DOCUMENT is reached, so a parse that throws leaves the earlier
        // DataHolder values in place.
        DataHolder.regions = regions
        DataHolder.servers = servers
        DataHolder.openvpnfiles = openvpnfiles

        return regions
    }
    private fun parseServers(parser:XmlPullParser):MutableMap<Int,List<String>> {
        var eventType = -1
        var name = ""
        val servers = mutableMapOf<Int,List<String>>()

        val list = ArrayList<String>()
        while (eventType!= XmlPullParser.END_DOCUMENT){
            when(eventType){
                XmlPullParser.START_TAG->{
                    name = parser.name
                    if (name == "Server"){
                        var status = parser.getAttributeValue(null,"Status")
                        if (status.toInt()==1){
                            val region = parser.getAttributeValue(null,"Region")
                            val server = parser.getAttributeValue(null,"Server")
                            list.add(server)

                            TLogger.writeln("region:"+ region )

                        }
                    }
                }
            }
            eventType = parser.next()
        }

        return servers
    }
    /**
     * use closes the stream whether parsing returns or throws. Callers read the results from
     * DataHolder, not from the returned list, which is empty.
     */
    fun parse(inputStream:InputStream):List<*>{
        inputStream.use {var parser = Xml.newPullParser()
            // With namespace processing off, tag and attribute names are matched as plain strings.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,false)
            // A null encoding lets the parser detect it from the document.
            parser.setInput(it,null)
            parseRegions(parser)
            return ArrayList<String>()
        }
    }
}
