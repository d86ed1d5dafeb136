package backend;

/** The square: themes, adverts, topics and their comments, favourites. */
class Square {

	static void register(Backend b) {
	}
}
