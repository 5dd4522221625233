package kr.co.wellevel.module.lite;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.rules.ExternalResource;

import com.sun.net.httpserver.HttpsServer;

import kr.co.wellevel.module.lite.util.CnsPayUtils;
import stubs.PgStandIn;

/**
 * 테스트 공용: 스탠드인을 가리키는 CnsPay 홈, 서블릿 요청, 실패하는 연결.
 */
final class TestSupport {

	private TestSupport() {}

	/** 테스트 클래스마다 빈 포트에 띄우는 스탠드인 (stubs/PgStandIn). */
	static final class StandIn extends ExternalResource {

		HttpsServer server;

		@Override
		protected void before() throws Exception {
			// Port 0 lets the system pick a free port; url() reads back the real one.
			server = PgStandIn.start(0);
		}

		@Override
		protected void after() {
			server.stop(0);
		}

		String url() {
			return "https://localhost:" + server.getAddress().getPort();
		}
	}

	/** dir 에 url 을 가리키는 CnsPay.properties 를 쓰고 dir 을 CnsPay 홈으로 돌려준다. */
	static String home(File dir, String url) throws IOException {
		String props = "CNSPAY_URL=" + url + "\nMMS_URL=" + url + "\nLOG_SEVERITY=INFO\n";
		// Written as ISO-8859-1, the encoding Properties.load assumes for a byte stream.
		Files.write(new File(dir, "CnsPay.properties").toPath(), props.getBytes("ISO-8859-1"));
		return dir.getPath();
	}

	/** 아무도 듣지 않는 포트: 연결이 거부된다. */
	static String refusedUrl() throws IOException {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The port is closed before use, so connections to it are refused unless something else
		// binds it meanwhile.
		socket.close();
		return "https://localhost:" + socket.getLocalPort();
	}

	/**
	 * 첫 연결은 핸드셰이크 첫 메시지를 읽고 끊고 (hang 이면 스탠드인으로 보내기만 하고 답은 돌려주지 않아
	 * 읽기 제한시간을 넘기고), 그 뒤 연결은 스탠드인으로 잇는 중계 (통신 중 장애).
	 */
	static String failingOnceUrl(final StandIn standIn, final boolean hang) throws IOException {
		final ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				Socket first = relay.accept();
				if (hang) {
					pipe(first, new Socket(InetAddress.getLoopbackAddress(), standIn.server.getAddress().getPort()));
				} else {
					// Reads the first handshake bytes and then closes, so the TLS handshake fails
					// after the connection is made.
					first.getInputStream().read(new byte[8192]);
					first.close();
				}
				while (true) {
					Socket client = relay.accept();
					Socket server = new Socket(InetAddress.getLoopbackAddress(), standIn.server.getAddress().getPort());
					pipe(client, server);
					pipe(server, client);
				}
			} catch (IOException e) {
				// 중계 종료
			}
		});
		// Daemon threads, so the endless accept loop never keeps the JVM alive.
		accept.setDaemon(true);
		accept.start();
		return "https://localhost:" + relay.getLocalPort();
	}

	private static void pipe(final Socket from, final Socket to) {
		Thread copy = new Thread(() -> {
			try {
				InputStream in = from.getInputStream();
				OutputStream out = to.getOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
				// Half-closes, so the other side sees end of stream while the opposite direction
				// stays open.
				to.shutdownOutput();
			} catch (IOException e) {
				// 연결 종료
			}
		});
		copy.setDaemon(true);
		copy.start();
	}

	/** getParameterMap 으로 이 필드들(key, value, ...)을 주는 요청. */
	static HttpServletRequest request(String... fields) {
		final Map<String, String[]> params = new HashMap<String, String[]>();
		for (int i = 0; i < fields.length; i += 2) params.put(fields[i], new String[] {fields[i + 1]});
		return (HttpServletRequest) Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> "getParameterMap".equals(method.getName()) ? params : null);
	}

	/** logDir 의 오늘 로그 파일 내용. */
	static String todayLog(File logDir) throws IOException {
		File file = new File(logDir, "CnsPay_" + CnsPayUtils.getDateString("yyyyMMdd") + ".log");
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
