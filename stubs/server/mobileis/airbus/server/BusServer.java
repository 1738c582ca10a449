/*
 * Stand-in for the bus-information web service that the app calls (the url_* strings in
 * res/values/strings.xml, host "server" = http://127.0.0.1:8089). It reads one data file, busdata.xml
 * (classpath resource "/busdata.xml", or a file path given to main), at start and computes every answer
 * from it: stops by name and by position, the routes and arrivals at a stop, arrivals of one route at one
 * stop, routes by number, a route's stops and bus positions, notices, the version record, the terms, the
 * five airport-bus feeds for the local database, and three plain web pages.
 * Every answer is HTTP 200 with UTF-8 XML under <response>; consumerkey and authToken are ignored.
 * Arrivals: a bus at order o of a route approaches stop order ord when o < ord (nearest first); it is
 * ord - o stops away and its ETA is the sum of the stops' "time" (seconds from the previous stop)
 * over orders o+1 .. ord.
 */
package mobileis.airbus.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses the data file once, in the constructor, into in-memory tables: stations by stationId in
 * file order, routes with their ordered stops, and notices sorted by descending seqNo. The
 * constructor then starts serving on the loopback address only. For each request, handle() first
 * looks for a page entry whose path matches and answers with HTML. Any other path goes to
 * answer(), whose switch fills the XML body, so an unknown path still gets an empty <response>.
 * Requests only read the loaded tables; each answer builds its items from copies of the stored
 * maps.
 */
public class BusServer {
	static final int NOTICE_PAGE = 10;
	static final String[] ROUTE_COLS = { "routeId", "routeNo", "routeGrade", "startStationName", "endStationName",
			"firstBusTime", "lastBusTime", "routeLength", "routeType", "busInterval", "routeDesc", "routePrice" };

	final HttpServer server;
	Map<String, String> version, terms;
	final Map<String, Map<String, String>> stations = new LinkedHashMap<>();
	final List<Map<String, String>> routes = new ArrayList<>();
	final Map<String, List<Map<String, String>>> stops = new HashMap<>();	// routeId -> stops in order
	final List<Map<String, String>> buses = new ArrayList<>(), dispatch = new ArrayList<>(),
			stationTimes = new ArrayList<>(), notices = new ArrayList<>(), pages = new ArrayList<>();

	public static BusServer start(int port) throws IOException {
		return new BusServer(port, BusServer.class.getResourceAsStream("/busdata.xml"));
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		InputStream in = args.length > 1 ? new FileInputStream(args[1]) : BusServer.class.getResourceAsStream("/busdata.xml");
		new BusServer(port, in);
		System.out.println("BusServer on http://127.0.0.1:" + port);
	}

	BusServer(int port, InputStream in) throws IOException {
		try (InputStream data = in) {
			load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data).getDocumentElement());
		} catch (Exception e) {
			throw new IOException("busdata.xml: " + e, e);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	static Map<String, String> attrs(Element e) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < e.getAttributes().getLength(); i++) {
			Node a = e.getAttributes().item(i);
			m.put(a.getNodeName(), a.getNodeValue());
		}
		return m;
	}

	void load(Element root) {
		NodeList list = root.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (!(list.item(i) instanceof Element))
				continue;
			Element e = (Element) list.item(i);
			Map<String, String> m = attrs(e);
			switch (e.getTagName()) {
			case "version": version = m; break;
			case "terms": terms = m; break;
			case "station": stations.put(m.get("stationId"), m); break;
			case "bus": buses.add(m); break;
			case "dispatch": dispatch.add(m); break;
			case "stationtime": stationTimes.add(m); break;
			case "notice": notices.add(m); break;
			case "page": pages.add(m); break;
			case "route":
				List<Map<String, String>> s = new ArrayList<>();
				NodeList ch = e.getElementsByTagName("stop");
				for (int j = 0; j < ch.getLength(); j++)
					s.add(attrs((Element) ch.item(j)));
				stops.put(m.get("routeId"), s);
				m.put("startStationName", name(s.get(0)));
				m.put("endStationName", name(s.get(Integer.parseInt(m.get("turn")) - 1)));
				routes.add(m);
				break;
			}
		}
		notices.sort(Comparator.comparingInt((Map<String, String> n) -> Integer.parseInt(n.get("seqNo"))).reversed());
	}

	String name(Map<String, String> stop) {
		return stations.get(stop.get("stationId")).get("stationName");
	}

	Map<String, String> route(String routeId) {
		for (Map<String, String> r : routes)
			if (r.get("routeId").equals(routeId))
				return r;
		return null;
	}

	boolean airport(Map<String, String> r) {
		return r.get("routeType").equals("1");
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), q = ex.getRequestURI().getRawQuery(), type = "text/xml; charset=utf-8";
		String body = null;
		for (Map<String, String> p : pages)
			if (p.get("path").equals(path)) {
				type = "text/html; charset=utf-8";
				body = "<html><head><meta charset=\"utf-8\"><title>" + p.get("title") + "</title></head>\n<body><h1>"
						+ p.get("title") + "</h1><p>" + p.get("text") + "</p></body></html>\n";
			}
		if (body == null) {
			StringBuilder sb = new StringBuilder();
			answer(sb, path, q == null ? "" : q);
			body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>" + sb + "</response>\n";
		}
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	/** The value of one query parameter, URL-decoded as UTF-8; "" when absent. */
	static String param(String q, String key) {
		for (String kv : q.split("&"))
			if (kv.startsWith(key + "="))
				return URLDecoder.decode(kv.substring(key.length() + 1), StandardCharsets.UTF_8);
		return "";
	}

	static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Appends <tag><key>value</key>...</tag> for the keys that have a value. */
	static void item(StringBuilder sb, String tag, Map<String, String> m, String... keys) {
		sb.append('<').append(tag).append('>');
		for (String k : keys)
			if (m.get(k) != null)
				sb.append('<').append(k).append('>').append(m.get(k)).append("</").append(k).append('>');
		sb.append("</").append(tag).append(">\n");
	}

	void answer(StringBuilder sb, String path, String q) {
		switch (path) {
		case "/airbus/getProgramVersion": {
			Map<String, String> m = new LinkedHashMap<>(version);
			m.put("noticeLastSeq", notices.isEmpty() ? "0" : notices.get(0).get("seqNo"));
			item(sb, "result", m, "programVersion", "databaseVersion", "agreementVersion", "noticeLastSeq");
			break;
		}
		case "/airbus/getNoticeList": {
			int from = (Math.max(toInt(param(q, "page"), 1), 1) - 1) * NOTICE_PAGE;
			sb.append("<NoticeList totalcount=\"").append(notices.size()).append("\">\n");
			for (int i = from; i < Math.min(from + NOTICE_PAGE, notices.size()); i++)
				item(sb, "Notice", notices.get(i), "seqNo", "title", "modifyDate", "contents");
			sb.append("</NoticeList>");
			break;
		}
		case "/airbus/getTerms":
			item(sb, "result", terms, "title", "contents");
			break;
		case "/airbus/getStationByName": {
			String term = param(q, "stSrch");
			sb.append("<stationList>\n");
			for (Map<String, String> st : stations.values())
				if (st.get("stationName").contains(term))
					item(sb, "station", st, "stationId", "stationName", "stationNo", "stationGpsX", "stationGpsY");
			sb.append("</stationList>");
			break;
		}
		case "/airbus/getStationByPos": {
			double x = Double.parseDouble(param(q, "tmX"));
			double y = Double.parseDouble(param(q, "tmY"));
			int radius = toInt(param(q, "radius"), 500);
			sb.append("<stationList>\n");
			for (Map<String, String> st : stations.values())
				if (distance(y, x, Double.parseDouble(st.get("stationGpsY")), Double.parseDouble(st.get("stationGpsX"))) <= radius)
					item(sb, "station", st, "stationId", "stationName", "stationNo", "stationGpsX", "stationGpsY");
			sb.append("</stationList>");
			break;
		}
		case "/airbus/getStationByUid": {
			// one item per visit of a route at this stop (a route passing it in both directions gives two)
			String no = param(q, "arsId");
			sb.append("<stationList>\n");
			for (Map<String, String> r : routes) {
				List<Map<String, String>> s = stops.get(r.get("routeId"));
				for (int ord = 1; ord <= s.size(); ord++) {
					Map<String, String> m = visit(r, ord);
					if (!m.get("stationNo").equals(no))
						continue;
					List<Map<String, String>> arr = arrivals(r, ord);
					Map<String, String> a = arr.isEmpty() ? none() : arr.get(0);
					for (Map.Entry<String, String> e : a.entrySet())
						m.put("bus1_" + e.getKey(), e.getValue());
					item(sb, "station", m, "routeId", "routeNo", "routeType", "stationId", "stationName", "stationNo",
							"stationOrder", "firstBusTime", "lastBusTime", "bus1_numberPlate", "bus1_lastStationName",
							"bus1_currentOrder", "bus1_eta", "bus1_isLast");
				}
			}
			sb.append("</stationList>");
			break;
		}
		case "/airbus/getArrInfoByRoute": {
			Map<String, String> r = route(param(q, "busRouteId"));
			if (r == null)
				break;
			List<Map<String, String>> s = stops.get(r.get("routeId"));
			String stId = param(q, "stId");
			int ord = toInt(param(q, "ord"), 0);
			if (ord < 1 || ord > s.size() || !s.get(ord - 1).get("stationId").equals(stId)) {
				// ord missing or not this stop: the stop's first visit
				ord = 0;
				for (int i = s.size(); i >= 1; i--)
					if (s.get(i - 1).get("stationId").equals(stId))
						ord = i;
				if (ord == 0)
					break;
			}
			Map<String, String> m = visit(r, ord);
			List<Map<String, String>> arr = arrivals(r, ord);
			for (int n = 1; n <= 2; n++) {
				Map<String, String> a = arr.size() >= n ? arr.get(n - 1) : none();
				m.put("arrival" + n + "_numberPlate", a.get("numberPlate"));
				m.put("arrival" + n + "_sectorOrder", a.get("currentOrder"));
				m.put("arrival" + n + "_eta", a.get("eta"));
				m.put("arrival" + n + "_isLast", a.get("isLast"));
			}
			item(sb, "station", m, "stationName", "stationNo", "stationId", "routeId", "routeNo", "routeType",
					"stationOrder", "busInterval", "arrival1_numberPlate", "arrival1_sectorOrder", "arrival1_eta",
					"arrival1_isLast", "arrival2_numberPlate", "arrival2_sectorOrder", "arrival2_eta", "arrival2_isLast");
			break;
		}
		case "/airbus/getBusRouteList": {
			String term = param(q, "strSrch");
			sb.append("<routeList>\n");
			for (Map<String, String> r : routes)
				if (r.get("routeNo").contains(term))
					item(sb, "route", r, "routeId", "routeNo", "routeType", "startStationName", "endStationName",
							"busInterval", "firstBusTime", "lastBusTime", "routeLength");
			sb.append("</routeList>");
			break;
		}
		case "/airbus/getStationByRoute": {
			Map<String, String> r = route(param(q, "busRouteId"));
			sb.append("<stationList>\n");
			if (r != null) {
				List<Map<String, String>> s = stops.get(r.get("routeId"));
				int turn = Integer.parseInt(r.get("turn"));
				for (int ord = 1; ord <= s.size(); ord++) {
					Map<String, String> m = visit(r, ord);
					// the direction is the leg's end: the turning stop, then the last stop
					m.put("direction", name(s.get(ord <= turn ? turn - 1 : s.size() - 1)));
					item(sb, "station", m, "stationId", "stationName", "stationNo", "routeId", "routeNo", "routeType",
							"stationOrder", "direction", "stationGpsX", "stationGpsY");
				}
			}
			sb.append("</stationList>");
			break;
		}
		case "/airbus/getBusPosByRtid": {
			Map<String, String> r = route(param(q, "busRouteId"));
			sb.append("<busList>\n");
			for (Map<String, String> b : buses)
				if (r != null && b.get("routeId").equals(r.get("routeId"))) {
					Map<String, String> m = new LinkedHashMap<>(b);
					m.put("lastStationId", stops.get(r.get("routeId")).get(Integer.parseInt(b.get("order")) - 1).get("stationId"));
					m.put("routeType", r.get("routeType"));
					item(sb, "bus", m, "lastStationId", "numberPlate", "routeId", "routeType");
				}
			sb.append("</busList>");
			break;
		}
		case "/airbus/db/station": {
			// airport-bus stops; numToAirport / numToOther: airport routes serving the stop up to / from the turn
			for (Map<String, String> st : stations.values()) {
				Set<String> to = new HashSet<>(), other = new HashSet<>();
				for (Map<String, String> r : routes) {
					if (!airport(r))
						continue;
					List<Map<String, String>> s = stops.get(r.get("routeId"));
					int turn = Integer.parseInt(r.get("turn"));
					for (int ord = 1; ord <= s.size(); ord++)
						if (s.get(ord - 1).get("stationId").equals(st.get("stationId"))) {
							if (ord <= turn)
								to.add(r.get("routeId"));
							if (ord >= turn)
								other.add(r.get("routeId"));
						}
				}
				if (to.isEmpty() && other.isEmpty())
					continue;
				Map<String, String> m = new LinkedHashMap<>(st);
				m.put("numToAirport", String.valueOf(to.size()));
				m.put("numToOther", String.valueOf(other.size()));
				item(sb, "station", m, "stationId", "stationName", "stationNo", "stationGpsX", "stationGpsY", "sectionId",
						"numToAirport", "numToOther");
			}
			break;
		}
		case "/airbus/db/relation":
			for (Map<String, String> r : routes) {
				if (!airport(r))
					continue;
				List<Map<String, String>> s = stops.get(r.get("routeId"));
				int turn = Integer.parseInt(r.get("turn"));
				for (int ord = 1; ord <= s.size(); ord++) {
					Map<String, String> m = new LinkedHashMap<>();
					m.put("routeId", r.get("routeId"));
					m.put("stationId", s.get(ord - 1).get("stationId"));
					m.put("seq", String.valueOf(ord));
					m.put("direction", ord <= turn ? "0" : "1");	// 0 towards the airport, 1 towards Seoul
					item(sb, "relation", m, "routeId", "stationId", "seq", "direction");
				}
			}
			break;
		case "/airbus/db/route":
			for (Map<String, String> r : routes)
				if (airport(r))
					item(sb, "route", r, ROUTE_COLS);
			break;
		case "/airbus/db/dispatchtime":
			for (Map<String, String> d : dispatch)
				item(sb, "timetable", d, "routeId", "hour", "minuteToAirport", "minuteToSeoul");
			break;
		case "/airbus/db/bustime":
			for (Map<String, String> t : stationTimes)
				item(sb, "timetable", t, "stationId", "routeId", "hour", "minute");
			break;
		}
	}

	/** The route's stop at order ord, with the route's fields. */
	Map<String, String> visit(Map<String, String> r, int ord) {
		Map<String, String> m = new LinkedHashMap<>(r);
		m.putAll(stations.get(stops.get(r.get("routeId")).get(ord - 1).get("stationId")));
		m.put("stationOrder", String.valueOf(ord));
		return m;
	}

	/** Buses of route r before stop order ord, nearest first: numberPlate, lastStationName, currentOrder, eta, isLast. */
	List<Map<String, String>> arrivals(Map<String, String> r, int ord) {
		List<Map<String, String>> s = stops.get(r.get("routeId")), list = new ArrayList<>();
		for (Map<String, String> b : buses) {
			int o = Integer.parseInt(b.get("order"));
			if (!b.get("routeId").equals(r.get("routeId")) || o >= ord)
				continue;
			int eta = 0;
			for (int k = o + 1; k <= ord; k++)
				eta += Integer.parseInt(s.get(k - 1).get("time"));
			Map<String, String> a = new LinkedHashMap<>();
			a.put("numberPlate", b.get("numberPlate"));
			a.put("lastStationName", name(s.get(o - 1)));
			a.put("currentOrder", String.valueOf(o));
			a.put("eta", String.valueOf(eta));
			a.put("isLast", "0");
			list.add(a);
		}
		list.sort(Comparator.comparingInt((Map<String, String> a) -> Integer.parseInt(a.get("currentOrder"))).reversed());
		return list;
	}

	/** No bus: isLast -1, eta and order 0, no plate or stop name. */
	static Map<String, String> none() {
		Map<String, String> a = new LinkedHashMap<>();
		a.put("currentOrder", "0");
		a.put("eta", "0");
		a.put("isLast", "-1");
		return a;
	}

	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
