/*
 * Serves static files under a root directory for Hutool's HTTP server. The request path is
 * resolved against the root and kept only if it stays inside it. It is then answered with the
 * file, with a directory's first existing index file, or with a 404.
 */
package http;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.http.server.HttpServerRequest;
import cn.hutool.http.server.HttpServerResponse;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

public class ResourceHandler implements ExchangeHandler {

	public static final String INDEX_FILE = "index.html";
	private final File rootDir;
	private final List<String> indexFiles;

	public ResourceHandler(String rootDir) {
		this(new File(rootDir));
	}

	public ResourceHandler(File rootDir) {
		this(rootDir, INDEX_FILE);
	}

	public ResourceHandler(String rootDir, String... indexFiles) {
		this(new File(rootDir), indexFiles);
	}

	/**
	 * Index names are tried in the order given; if none are given, every directory request gets
	 * the 404.
	 */
	public ResourceHandler(File rootDir, String... indexFiles) {
		this.rootDir = rootDir;
		this.indexFiles = CollUtil.toList(indexFiles);
	}

	@Override
	public void handle(HttpServerRequest request, HttpServerResponse response) {
		String path = request.getPath();
		File rootFile = FileUtil.file(this.rootDir, path);
		// Path.startsWith compares whole name elements, so a path like /../secret.txt that
		// normalizes outside the root gets the 404. So does a sibling directory such as root2 next
		// to root.
		if (isWithinRoot(rootFile) && rootFile.exists()) {
			if (rootFile.isDirectory()) {
				for (String indexFileName : this.indexFiles) {
					final File indexFile = FileUtil.file(rootFile, indexFileName);
					if (indexFile.exists() && indexFile.isFile()) {
						response.write(indexFile);
						return;
					}
				}
			} else {
				response.write(rootFile, request.getParam("name"));
				return;
			}
		}
		response.send404("404 Not Found !");
	}

	private boolean isWithinRoot(File file) {
		final Path base = this.rootDir.getAbsoluteFile().toPath().normalize();
		return file.getAbsoluteFile().toPath().normalize().startsWith(base);
	}
}
