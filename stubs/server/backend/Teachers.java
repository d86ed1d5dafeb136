package backend;

/** Teachers: direction tags, teacher lists, evaluations, the guests' teacher list. */
class Teachers {

	static void register(Backend b) {
	}
}
