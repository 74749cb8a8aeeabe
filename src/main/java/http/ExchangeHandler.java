package http;

import cn.hutool.http.server.HttpServerRequest;
import cn.hutool.http.server.HttpServerResponse;

import java.io.IOException;

/**
 * Single-method callback for one HTTP exchange; it may pass IOException to its caller.
 */
@FunctionalInterface
public interface ExchangeHandler {

	/**
	 * 请求处理
	 *
	 * @param request 请求对象
	 * @param response 响应对象
	 */
	void handle(HttpServerRequest request, HttpServerResponse response) throws IOException ;
}
