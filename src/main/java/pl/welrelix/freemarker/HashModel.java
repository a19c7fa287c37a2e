package pl.welrelix.freemarker;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.SimpleHash;

/**
 * FreeMarker hash of strings and nested HashModels, given to templates.
 */
public class HashModel extends SimpleHash {

	public HashModel() {
		super(new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_34).build());
	}
}
