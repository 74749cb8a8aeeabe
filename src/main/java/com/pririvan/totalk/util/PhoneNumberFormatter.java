/*
 * Converts phone numbers between two forms: a compact digit string made of a calling code plus the
 * national number, and a dialing form for display. normalizeNumber takes a number as typed, plus
 * the calling code it was entered under, and returns the compact form. formatInternational takes a
 * compact number and a home calling code. It returns a "+"-prefixed number when the number belongs
 * elsewhere, or the national part, usually with a leading "0", when it is domestic. Both methods
 * read three maps keyed by calling-code strings. The static initializer fills these maps once, so
 * no call order is needed beyond class loading.
 */
package com.pririvan.totalk.util;

import java.util.HashMap;
import java.util.Map;

public class PhoneNumberFormatter {
    /**
     * Maps a calling-code string to the dial-out prefixes that normalizeNumber strips from a
     * number entered under that code. Every array in the initializer begins with "+". The array
     * order matters because the first matching prefix wins.
     */
    private static Map<String, String[]> internationalPrefixes;
    /**
     * Maps a calling code to prefixes that normalizeNumber replaces with the calling code itself;
     * the initializer adds only "86" and "81", each with {"0"}.
     */
    private static Map<String, String[]> nationalPrefixes;
    /**
     * Maps a calling code to starts of a national number that formatInternational returns bare,
     * without adding a leading "0"; only "86" is filled in.
     */
    private static Map<String, String[]> mobilePrefixes;
  
    /**
     * Each entry is "1" followed by three digits, in ascending order, and no entry also appears in
     * nanpAreaCodes.
     */
    static public String[] nanpAreaCodesSubset =
    {
    "1204",
    "1226",
    "1236",
    "1249",
    "1250",
    "1289",
    "1306",
    "1343",
    "1365",
    "1367",
    "1368",
    "1403",
    "1416",
    "1418",
    "1428",
    "1431",
    "1437",
    "1438",
    "1450",
    "1474",
    "1506",
    "1514",
    "1519",
    "1548",
    "1579",
    "1581",
    "1587",
    "1604",
    "1613",
    "1639",
    "1647",
    "1672",
    "1705",
    "1709",
    "1742",
    "1778",
    "1780",
    "1782",
    "1807",
    "1819",
    "1825",
    "1867",
    "1873",
    "1902",
    "1905",
    };
    /**
     * Same shape as nanpAreaCodesSubset and also ascending. None of these strings is a key in
     * internationalPrefixes, so passing one as the district to normalizeNumber strips no dial-out
     * prefix: only the trunk-"0" rule or a plain prepend applies.
     */
    public static String[] nanpAreaCodes =
    {
    "1201",
    "1202",
    "1203",
    "1205",
    "1206",
    "1207",
    "1208",
    "1209",
    "1210",
    "1212",
    "1213",
    "1214",
    "1215",
    "1216",
    "1217",
    "1218",
    "1219",
    "1220",
    "1223",
    "1224",
    "1225",
    "1228",
    "1229",
    "1231",
    "1234",
    "1239",
    "1240",
    "1248",
    "1251",
    "1252",
    "1253",
    "1254",
    "1256",
    "1260",
    "1262",
    "1267",
    "1269",
    "1270",
    "1272",
    "1276",
    "1279",
    "1281",
    "1301",
    "1302",
    "1303",
    "1304",
    "1305",
    "1307",
    "1308",
    "1309",
    "1310",
    "1312",
    "1313",
    "1314",
    "1315",
    "1316",
    "1317",
    "1318",
    "1319",
    "1320",
    "1321",
    "1323",
    "1325",
    "1326",
    "1330",
    "1331",
    "1332",
    "1334",
    "1336",
    "1337",
    "1339",
    "1341",
    "1346",
    "1347",
    "1351",
    "1352",
    "1360",
    "1361",
    "1364",
    "1380",
    "1385",
    "1386",
    "1401",
    "1402",
    "1404",
    "1405",
    "1406",
    "1407",
    "1408",
    "1409",
    "1410",
    "1412",
    "1413",
    "1414",
    "1415",
    "1417",
    "1419",
    "1423",
    "1424",
    "1425",
    "1430",
    "1432",
    "1434",
    "1435",
    "1440",
    "1442",
    "1443",
    "1445",
    "1447",
    "1448",
    "1458",
    "1463",
    "1469",
    "1470",
    "1475",
    "1478",
    "1479",
    "1480",
    "1484",
    "1501",
    "1502",
    "1503",
    "1504",
    "1505",
    "1507",
    "1508",
    "1509",
    "1510",
    "1512",
    "1513",
    "1515",
    "1516",
    "1517",
    "1518",
    "1520",
    "1530",
    "1531",
    "1534",
    "1539",
    "1540",
    "1541",
    "1551",
    "1559",
    "1561",
    "1562",
    "1563",
    "1564",
    "1567",
    "1570",
    "1571",
    "1572",
    "1573",
    "1574",
    "1575",
    "1580",
    "1582",
    "1585",
    "1586",
    "1601",
    "1602",
    "1603",
    "1605",
    "1606",
    "1607",
    "1608",
    "1609",
    "1610",
    "1612",
    "1614",
    "1615",
    "1616",
    "1617",
    "1618",
    "1619",
    "1620",
    "1623",
    "1626",
    "1628",
    "1629",
    "1630",
    "1631",
    "1636",
    "1640",
    "1641",
    "1646",
    "1650",
    "1651",
    "1656",
    "1657",
    "1659",
    "1660",
    "1661",
    "1662",
    "1667",
    "1669",
    "1678",
    "1680",
    "1681",
    "1682",
    "1689",
    "1701",
    "1702",
    "1703",
    "1704",
    "1706",
    "1707",
    "1708",
    "1712",
    "1713",
    "1714",
    "1715",
    "1716",
    "1717",
    "1718",
    "1719",
    "1720",
    "1724",
    "1725",
    "1726",
    "1727",
    "1731",
    "1732",
    "1734",
    "1737",
    "1740",
    "1743",
    "1747",
    "1754",
    "1757",
    "1760",
    "1762",
    "1763",
    "1765",
    "1769",
    "1770",
    "1771",
    "1772",
    "1773",
    "1774",
    "1775",
    "1779",
    "1781",
    "1785",
    "1786",
    "1801",
    "1802",
    "1803",
    "1804",
    "1805",
    "1806",
    "1808",
    "1810",
    "1812",
    "1813",
    "1814",
    "1815",
    "1816",
    "1817",
    "1818",
    "1820",
    "1826",
    "1828",
    "1830",
    "1831",
    "1832",
    "1838",
    "1839",
    "1840",
    "1843",
    "1845",
    "1847",
    "1848",
    "1850",
    "1854",
    "1856",
    "1857",
    "1858",
    "1859",
    "1860",
    "1862",
    "1863",
    "1864",
    "1865",
    "1870",
    "1872",
    "1878",
    "1901",
    "1903",
    "1904",
    "1906",
    "1907",
    "1908",
    "1909",
    "1910",
    "1912",
    "1913",
    "1914",
    "1915",
    "1916",
    "1917",
    "1918",
    "1919",
    "1920",
    "1925",
    "1928",
    "1929",
    "1930",
    "1931",
    "1934",
    "1936",
    "1937",
    "1938",
    "1940",
    "1941",
    "1943",
    "1945",
    "1947",
    "1948",
    "1949",
    "1951",
    "1952",
    "1954",
    "1956",
    "1959",
    "1970",
    "1971",
    "1972",
    "1973",
    "1978",
    "1979",
    "1980",
    "1984",
    "1985",
    "1986",
    "1989",
};

    static {
        // The maps are HashMaps read only with get, so keys match exactly. Longer keys such as
        // "46485" or "351291" apply only when the district is exactly that string, never as a
        // prefix of a longer district.
        internationalPrefixes = new HashMap<String, String[]>();
        nationalPrefixes = new HashMap<String, String[]>();
        mobilePrefixes = new HashMap<String, String[]>();
        
        // A raw leading "+" or "00" already returns early in normalizeNumber, so these lists
        // matter only when the prefix follows a separator. For example, under "82" the input "(00)
        // 1 234" becomes "001234". That does not match the "+"-only list, so it falls to the
        // trunk-"0" rule and yields "8201234".
        internationalPrefixes.put("599", new String[]{"+"});
        internationalPrefixes.put("389", new String[]{"+"});
        internationalPrefixes.put("590", new String[]{"+"});
        internationalPrefixes.put("505", new String[]{"+"});
        internationalPrefixes.put("220", new String[]{"+"});
        internationalPrefixes.put("598", new String[]{"+"});
        internationalPrefixes.put("216", new String[]{"+"});
        internationalPrefixes.put("82",  new String[]{"+"});
        internationalPrefixes.put("52",  new String[]{"+"});
        internationalPrefixes.put("594", new String[]{"+"});
        internationalPrefixes.put("596", new String[]{"+"});
        internationalPrefixes.put("992", new String[]{"+", "00"});
        internationalPrefixes.put("961", new String[]{"+", "00"});
        internationalPrefixes.put("592", new String[]{"+", "00"});
        internationalPrefixes.put("234", new String[]{"+", "00"});
        internationalPrefixes.put("261", new String[]{"+", "00"});
        internationalPrefixes.put("1868", new String[]{"+", "00"});
        internationalPrefixes.put("256", new String[]{"+", "00"});
        internationalPrefixes.put("503", new String[]{"+", "00"});
        internationalPrefixes.put("995", new String[]{"+", "00"});
        internationalPrefixes.put("354", new String[]{"+", "00"});
        internationalPrefixes.put("1809", new String[]{"+", "00"});
        internationalPrefixes.put("242", new String[]{"+", "00"});
        internationalPrefixes.put("243", new String[]{"+", "00"});
        internationalPrefixes.put("974", new String[]{"+", "00"});
        internationalPrefixes.put("212", new String[]{"+", "00"});
        internationalPrefixes.put("260", new String[]{"+", "00"});
        internationalPrefixes.put("591", new String[]{"+", "00"});
        internationalPrefixes.put("232", new String[]{"+", "00"});
        internationalPrefixes.put("248", new String[]{"+", "00"});
        internationalPrefixes.put("350", new String[]{"+", "00"});
        internationalPrefixes.put("963", new String[]{"+", "00"});
        internationalPrefixes.put("257", new String[]{"+", "00"});
        internationalPrefixes.put("236", new String[]{"+", "00"});
        internationalPrefixes.put("266", new String[]{"+", "00"});
        internationalPrefixes.put("268", new String[]{"+", "00"});
        internationalPrefixes.put("229", new String[]{"+", "00"});
        internationalPrefixes.put("231", new String[]{"+", "00"});
        internationalPrefixes.put("250", new String[]{"+", "00"});
        internationalPrefixes.put("228", new String[]{"+", "00"});
        internationalPrefixes.put("376", new String[]{"+", "00"});
        internationalPrefixes.put("689", new String[]{"+", "00"});
        internationalPrefixes.put("238", new String[]{"+", "00"});
        internationalPrefixes.put("218", new String[]{"+", "00"});
        internationalPrefixes.put("235", new String[]{"+", "00"});
        internationalPrefixes.put("251", new String[]{"+", "00"});
        internationalPrefixes.put("501", new String[]{"+", "00"});
        internationalPrefixes.put("226", new String[]{"+", "00"});
        internationalPrefixes.put("240", new String[]{"+", "00"});
        internationalPrefixes.put("265", new String[]{"+", "00"});
        internationalPrefixes.put("223", new String[]{"+", "00"});
        internationalPrefixes.put("227", new String[]{"+", "00"});
        internationalPrefixes.put("221", new String[]{"+", "00"});
        internationalPrefixes.put("249", new String[]{"+", "00"});
        internationalPrefixes.put("993", new String[]{"+", "00"});
        internationalPrefixes.put("691", new String[]{"+", "00"});
        internationalPrefixes.put("245", new String[]{"+", "00"});
        internationalPrefixes.put("253", new String[]{"+", "00"});
        internationalPrefixes.put("211", new String[]{"+", "00"});
        internationalPrefixes.put("224", new String[]{"+", "00"});
        internationalPrefixes.put("222", new String[]{"+", "00"});
        internationalPrefixes.put("86", new String[]{"+", "00"});
        internationalPrefixes.put("84", new String[]{"+", "00"});
        internationalPrefixes.put("960", new String[]{"+", "00"});
        internationalPrefixes.put("255", new String[]{"+", "00"});
        internationalPrefixes.put("263", new String[]{"+", "00"});
        internationalPrefixes.put("95", new String[]{"+", "00"});
        internationalPrefixes.put("975", new String[]{"+", "00"});
        internationalPrefixes.put("967", new String[]{"+", "00"});
        internationalPrefixes.put("258", new String[]{"+", "00"});
        internationalPrefixes.put("262", new String[]{"+", "00"});
        internationalPrefixes.put("1242", new String[]{"+", "00"});
        internationalPrefixes.put("506", new String[]{"+", "00"});
        internationalPrefixes.put("213", new String[]{"+", "00"});
        internationalPrefixes.put("297", new String[]{"+", "00"});
        internationalPrefixes.put("225", new String[]{"+", "00"});
        internationalPrefixes.put("269", new String[]{"+", "00"});
        internationalPrefixes.put("880", new String[]{"+", "00"});
        internationalPrefixes.put("977", new String[]{"+", "00"});
        internationalPrefixes.put("58", new String[]{"+", "00"});
        internationalPrefixes.put("962", new String[]{"+", "00"});
        internationalPrefixes.put("244", new String[]{"+", "00"});
        internationalPrefixes.put("687", new String[]{"+", "00"});
        internationalPrefixes.put("49", new String[]{"+", "00"});
        internationalPrefixes.put("33", new String[]{"+", "00"});
        // The third prefix "13300" is tried only after "+" and "00" fail, so a number starting
        // "00" under "60" loses just those two digits.
        internationalPrefixes.put("60", new String[]{"+", "00", "13300"});
        internationalPrefixes.put("334", new String[]{"+", "00"});
        internationalPrefixes.put("377", new String[]{"+", "00"});
        internationalPrefixes.put("34", new String[]{"+", "00"});
        internationalPrefixes.put("64", new String[]{"+", "00"});
        internationalPrefixes.put("420", new String[]{"+", "00"});
        internationalPrefixes.put("853", new String[]{"+", "00"});
        internationalPrefixes.put("61", new String[]{"+", "00"});
        internationalPrefixes.put("30", new String[]{"+", "00"});
        internationalPrefixes.put("48", new String[]{"+", "00"});
        internationalPrefixes.put("36", new String[]{"+", "00"});
        internationalPrefixes.put("43", new String[]{"+", "00"});
        internationalPrefixes.put("63", new String[]{"+", "00"});
        internationalPrefixes.put("31", new String[]{"+", "00"});
        internationalPrefixes.put("421", new String[]{"+", "00"});
        internationalPrefixes.put("92", new String[]{"+", "00"});
        internationalPrefixes.put("375", new String[]{"+", "00"});
        internationalPrefixes.put("973", new String[]{"+", "00"});
        internationalPrefixes.put("46", new String[]{"+", "00"});
        // This key is distinct from "46"; district "46485" gets its own list, and district "46"
        // never falls back to it.
        internationalPrefixes.put("46485", new String[]{"+", "00"});
        internationalPrefixes.put("358", new String[]{"+", "00"});
        internationalPrefixes.put("56", new String[]{"+", "00"});
        internationalPrefixes.put("380", new String[]{"+", "00"});
        internationalPrefixes.put("593", new String[]{"+", "00"});
        internationalPrefixes.put("502", new String[]{"+", "00"});
        internationalPrefixes.put("675", new String[]{"+", "00"});
        internationalPrefixes.put("678", new String[]{"+", "00"});
        internationalPrefixes.put("357", new String[]{"+", "00"});
        internationalPrefixes.put("355", new String[]{"+", "00"});
        internationalPrefixes.put("233", new String[]{"+", "00"});
        internationalPrefixes.put("998", new String[]{"+", "00"});
        internationalPrefixes.put("968", new String[]{"+", "00"});
        internationalPrefixes.put("385", new String[]{"+", "00"});
        internationalPrefixes.put("51", new String[]{"+", "00"});
        internationalPrefixes.put("676", new String[]{"+", "00"});
        internationalPrefixes.put("685", new String[]{"+", "00"});
        internationalPrefixes.put("356", new String[]{"+", "00"});
        internationalPrefixes.put("20", new String[]{"+", "00"});
        internationalPrefixes.put("972", new String[]{"+", "00"});
        internationalPrefixes.put("971", new String[]{"+", "00"});
        internationalPrefixes.put("41", new String[]{"+", "00"});
        internationalPrefixes.put("423", new String[]{"+", "00"});
        internationalPrefixes.put("39", new String[]{"+", "00"});
        internationalPrefixes.put("379", new String[]{"+", "00"});
        internationalPrefixes.put("378", new String[]{"+", "00"});
        internationalPrefixes.put("90", new String[]{"+", "00"});
        internationalPrefixes.put("55", new String[]{"+", "00"});
        internationalPrefixes.put("40", new String[]{"+", "00"});
        internationalPrefixes.put("32", new String[]{"+", "00"});
        internationalPrefixes.put("353", new String[]{"+", "00"});
        // "35191" and "351291" are separate exact keys with the same prefixes as "351"; only a
        // district equal to one of them selects it.
        internationalPrefixes.put("35191", new String[]{"+", "00"});
        internationalPrefixes.put("351291", new String[]{"+", "00"});
        internationalPrefixes.put("351", new String[]{"+", "00"});
        internationalPrefixes.put("359", new String[]{"+", "00"});
        internationalPrefixes.put("966", new String[]{"+", "00"});
        internationalPrefixes.put("45", new String[]{"+", "00"});
        internationalPrefixes.put("352", new String[]{"+", "00"});
        internationalPrefixes.put("47", new String[]{"+", "00"});
        internationalPrefixes.put("371", new String[]{"+", "00"});
        internationalPrefixes.put("54", new String[]{"+", "00"});
        internationalPrefixes.put("44", new String[]{"+", "00"});
        internationalPrefixes.put("504", new String[]{"+", "00"});
        internationalPrefixes.put("374", new String[]{"+", "00"});
        internationalPrefixes.put("370", new String[]{"+", "00"});
        internationalPrefixes.put("372", new String[]{"+", "00"});
        internationalPrefixes.put("856", new String[]{"+", "00"});
        internationalPrefixes.put("94", new String[]{"+", "00"});
        internationalPrefixes.put("994", new String[]{"+", "00"});
        internationalPrefixes.put("382", new String[]{"+", "00"});
        internationalPrefixes.put("679", new String[]{"+", "00"});
        internationalPrefixes.put("237", new String[]{"+", "00"});
        internationalPrefixes.put("93", new String[]{"+", "00"});
        internationalPrefixes.put("387", new String[]{"+", "00"});
        internationalPrefixes.put("965", new String[]{"+", "00"});
        internationalPrefixes.put("386", new String[]{"+", "00"});
        internationalPrefixes.put("673", new String[]{"+", "00"});
        internationalPrefixes.put("964", new String[]{"+", "00"});
        internationalPrefixes.put("267", new String[]{"+", "00"});
        internationalPrefixes.put("241", new String[]{"+", "00"});
        internationalPrefixes.put("670", new String[]{"+", "00"});
        internationalPrefixes.put("996", new String[]{"+", "00"});
        internationalPrefixes.put("98", new String[]{"+", "00"});
        internationalPrefixes.put("674", new String[]{"+", "00"});
        internationalPrefixes.put("91", new String[]{"+", "00"});
        internationalPrefixes.put("507", new String[]{"+", "00"});
        internationalPrefixes.put("597", new String[]{"+", "00"});
        internationalPrefixes.put("373", new String[]{"+", "00"});
        // Three-prefix lists are checked left to right, e.g. under "852" the number "0014420"
        // matches "00" before "001" and becomes "14420".
        internationalPrefixes.put("852", new String[]{"+", "00", "001"});
        internationalPrefixes.put("230", new String[]{"+", "00", "060"});
        internationalPrefixes.put("27", new String[]{"+", "00", "09"});
        internationalPrefixes.put("53", new String[]{"+", "00", "119"});
        internationalPrefixes.put("381", new String[]{"+", "00", "99"});
        // Here "000" replaces "00". A raw "000123" still hits the early "00" check in
        // normalizeNumber and becomes "0123"; only a bracketed "(000)123" reaches this list and
        // becomes "123".
        internationalPrefixes.put("254", new String[]{"+", "000"});
        internationalPrefixes.put("66", new String[]{"+", "001"});
        internationalPrefixes.put("976", new String[]{"+", "001"});
        internationalPrefixes.put("855", new String[]{"+", "001", "007"});
        internationalPrefixes.put("886", new String[]{"+", "002"});
        internationalPrefixes.put("65", new String[]{"+", "002"});
        internationalPrefixes.put("595", new String[]{"+", "003"});
        internationalPrefixes.put("62", new String[]{"+", "007"});
        // Order matters for the first-match loop: "009" is tried, then "007", then "005".
        internationalPrefixes.put("57", new String[]{"+", "009", "007", "005"});
        internationalPrefixes.put("81", new String[]{"+", "010"});
        internationalPrefixes.put("1876", new String[]{"+", "011"});
        internationalPrefixes.put("1869", new String[]{"+", "011"});
        internationalPrefixes.put("1264", new String[]{"+", "011"});
        internationalPrefixes.put("1246", new String[]{"+", "011"});
        internationalPrefixes.put("1345", new String[]{"+", "011"});
        internationalPrefixes.put("1473", new String[]{"+", "011"});
        internationalPrefixes.put("1758", new String[]{"+", "011"});
        internationalPrefixes.put("1268", new String[]{"+", "011"});
        internationalPrefixes.put("1784", new String[]{"+", "011"});
        internationalPrefixes.put("1649", new String[]{"+", "011"});
        internationalPrefixes.put("509", new String[]{"+", "011"});
        internationalPrefixes.put("1441", new String[]{"+", "011"});
        internationalPrefixes.put("1767", new String[]{"+", "011"});
        internationalPrefixes.put("1284", new String[]{"+", "011"});
        internationalPrefixes.put("680", new String[]{"+", "011"});
        // "1" is normalizeNumber's default district. For example, "011 44 20 7946" with no
        // district becomes "01144207946", matches "011", and returns "44207946".
        internationalPrefixes.put("1", new String[]{"+", "011"});
        internationalPrefixes.put("1787", new String[]{"+", "011"});
        internationalPrefixes.put("1340", new String[]{"+", "011"});
        internationalPrefixes.put("1671", new String[]{"+", "011"});
        internationalPrefixes.put("1670", new String[]{"+", "011"});
        // Because lookups use exact keys, district "77" uses only "810" and does not inherit the
        // "811" listed under "7".
        internationalPrefixes.put("77", new String[]{"+", "810"});
        internationalPrefixes.put("7", new String[]{"+", "810", "811"});
        internationalPrefixes.put("264", new String[]{"+", "00"});
        
        // nationalPrefixes
        nationalPrefixes.put("86", new String[]{"0"});
        nationalPrefixes.put("81", new String[]{"0"});
        
        // mobilePrefixes
        mobilePrefixes.put("86", new String[]{"13", "14", "15", "16", "17", "18", "19", "400"});
    }
    
    /**
     * Returns calling code plus national digits with no "+". It tries, in order, a raw "+" or "00"
     * prefix, the district's dial-out prefixes, a trunk "0", the district's national prefixes, and
     * finally a plain prepend. A null number throws NullPointerException at the first startsWith.
     * An empty number falls through and returns just the district.
     */
    public static String normalizeNumber(String number, String district) {
        // The default here is "1", while formatInternational defaults to "86", so a round trip
        // between them needs the district passed explicitly.
        if (district == null) district = "1";
        
        // This check and the "00" check below run on the raw input, before separators are removed.
        // Whatever follows the prefix is returned with the same separators removed.
        if (number.startsWith("+")) {
            // Example: "+86 138-1234-5678" returns "8613812345678". Only "-", "(", ")" and space
            // are removed; characters such as "." remain.
            return number.substring(1).replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
        }
        
        // This applies under every district, including those whose list lacks "00". Under "1", for
        // example, "00 44 20" still returns "4420".
        if (number.startsWith("00")) {
            return number.substring(2).replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
        }
        
        // Separators go before the prefix tests below, so the tests see digits; "(+49) 30" becomes
        // "+4930" here.
        number = number.replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
        // Stripping "+" from the district lets "+86" and "86" select the same map key.
        district = district.replace("+", "").replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
        
        // A null result means the district is not a key, and the loop is skipped.
        String[] ins = internationalPrefixes.get(district);
        if (ins != null) {
            for (String in : ins) {
                // The first match in array order wins. "+" can match here only when it followed a
                // separator, e.g. "(+49) 30" gives "4930".
                if (number.startsWith(in)) {
                    return number.substring(in.length()); // 已经是国际规范格式
                }
            }
        }
        
        // A leading trunk "0" is replaced by the district. For example, "010-1234 5678" under "86"
        // becomes "01012345678". It does not start with "00", so it reaches this step and returns
        // "861012345678".
        if (number.startsWith("0")) {
            return district + number.substring(1);
        }
        
        // Reached only when the number does not start with "0". A matching national prefix is
        // swapped for the district, first match in array order.
        String[] nas = nationalPrefixes.get(district);
        if (nas != null) {
            for (String na : nas) {
                if (number.startsWith(na)) {
                    return district + number.substring(na.length());
                }
            }
        }
        
        
        // This fallback prepends the district. For example, "13812345678" under "86" gives
        // "8613812345678"; an empty number gives just "86".
        return district + number;
    }
    
    /**
     * Renders a compact number for a home district. A foreign number gets a "+". A domestic one
     * loses the district and keeps or gains a trunk "0", except for listed mobile starts and the
     * "65", "852" and "853" starts. It expects digits only, as normalizeNumber returns; separators
     * are not removed here.
     */
    static String formatInternational(String number, String district) {
        // The district is used as given, with no stripping. A district written "+86" can never
        // prefix the number once its "+" is removed, so every number would come back "+"-prefixed.
        if (district == null) district = "86";
        // Only one of the two prefixes is removed, because of the else; "+00" loses only the "+".
        if (number.startsWith("+")) {
            number = number.substring(1);
        } else if (number.startsWith("00")) {
            number = number.substring(2);
        }
        
        // This is a plain text prefix test. "4930123" under "86" returns "+4930123". Under "7",
        // though, a number starting "77" counts as domestic.
        if (!number.startsWith(district)) {
            return "+" + number;
        }
        
        // This is what remains after the district digits; if the number equals the district, it is
        // empty and the method returns "0".
        String nationNumber = number.substring(district.length());

        // A mobile-prefix match returns the national part unchanged, e.g. "8613812345678" under
        // "86" gives "13812345678".
        String[] mobiles = mobilePrefixes.get(district);
        if (mobiles != null) {
            for (String p : mobiles) {
                if (nationNumber.startsWith(p)) {
                    return nationNumber;
                }
            }
        }
        
        // A single leading "0" is kept as the trunk prefix; a "00" start goes on and gets another
        // "0" at the end.
        if (nationNumber.startsWith("0") && !nationNumber.startsWith("00")) {
            return nationNumber;
        }
        
        // 以65、852、853开头的号码不加0
        
        if (nationNumber.startsWith("65") ||
            nationNumber.startsWith("852") || nationNumber.startsWith("853")) {
                // These starts are tested on the national part under any district. For example,
                // "86852123" under "86" returns "852123".
                return nationNumber;
        }
        
        // Example: "861012345678" under "86" gives "1012345678". "10" is not a listed mobile
        // start, and the number has no "0" or "65", "852" or "853" start, so the result is
        // "01012345678".
        return "0" + nationNumber;
    }
}
