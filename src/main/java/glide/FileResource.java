/*
 * Glide resource wrapper that simply holds a File through SimpleResource.
 */
package glide;

import com.bumptech.glide.load.resource.SimpleResource;

import java.io.File;

public class FileResource extends SimpleResource<File> {
    public FileResource(File file) {
        super(file);
    }
}
