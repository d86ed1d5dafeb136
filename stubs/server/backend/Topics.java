package backend;

/** Publishing and editing topics; my favourites, my topics and my replies. */
class Topics {

	static void register(Backend b) {
	}
}
