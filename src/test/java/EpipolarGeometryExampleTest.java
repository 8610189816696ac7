/*
 * Tests drive EpipolarGeometryExample through JUnit. One test runs its main end to end and checks
 * the size and channel count of the five images it writes; the others call its keypoint filter,
 * match filter and pair drawing on small synthetic inputs. Helpers build keypoints whose response
 * falls as the index rises, and read responses back as arrays for comparison. OpenCV objects can
 * only be built after the BeforeAll hook has loaded the native library.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;

class EpipolarGeometryExampleTest {

	@BeforeAll
	static void loadNativeLibrary() {
		// the class's static initializer loads OpenCV's native library
		new EpipolarGeometryExample();
	}

	@Test
	void mainWritesTheFiveImages() {
		String[] outputs = { "reference_match_to_konyvek4.jpg",
				"epilines_konyvek4.jpg", "epilines_konyvek6.jpg",
				"rectified_konyvek4.jpg", "rectified_ref_to_konyvek4.jpg" };
		// Deleting earlier outputs first keeps a stale file from passing the checks when main
		// writes nothing.
		for (String name : outputs) {
			new File(name).delete();
		}

		EpipolarGeometryExample.main(new String[0]);

		Size reference = Imgcodecs.imread("konyvek3/konyvek4.jpg").size();
		Size matching = Imgcodecs.imread("konyvek3/konyvek6.jpg").size();
		// The first output shows both inputs side by side, so its width is their sum and its
		// height the larger height; the other four keep the size of the image they were drawn on.
		Size[] expected = {
				new Size(reference.width + matching.width,
						Math.max(reference.height, matching.height)),
				reference, matching, reference, matching };
		for (int i = 0; i < outputs.length; i++) {
			Mat written = Imgcodecs.imread(outputs[i]);
			assertEquals(expected[i], written.size(), outputs[i]);
			assertEquals(3, written.channels(), outputs[i]);
		}
	}

	@Test
	void filterKeypointsKeepsTheStrongestPercentAndAtLeastEight() {
		// keypoints(20) has responses 19 down to 0, so 50% keeps the ten largest, which are
		// expected back in ascending response order.
		assertArrayEquals(new float[] { 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 },
				responses(EpipolarGeometryExample.filterKeypoints(keypoints(20), 50)));
		// 50% of 10 is 5, raised to 8
		assertArrayEquals(new float[] { 2, 3, 4, 5, 6, 7, 8, 9 },
				responses(EpipolarGeometryExample.filterKeypoints(keypoints(10), 50)));
	}

	@Test
	void findStableMatchesKeepsTheClosestMatchOfEachKeypoint() {
		// Queries 0 and 1 both hit train keypoint 0, and queries 2 and 3 both hit train keypoint
		// 2; the smaller distance wins in each pair, leaving (1, 0, 0.2) and (3, 2, 0.3).
		MatOfDMatch matches = new MatOfDMatch(new DMatch(0, 0, 0.5f),
				new DMatch(1, 0, 0.2f), new DMatch(2, 2, 0.9f),
				new DMatch(3, 2, 0.3f));
		MatOfDMatch stable = new MatOfDMatch();

		EpipolarGeometryExample.findStableMatches(keypoints(3), keypoints(4),
				matches, stable);

		List<DMatch> result = stable.toList();
		assertEquals(2, result.size());
		assertMatch(1, 0, 0.2f, result.get(0));
		assertMatch(3, 2, 0.3f, result.get(1));

		// the same matches out of queryIdx order, with more keypoints in the second set than matches
		List<DMatch> reversed = matches.toList();
		Collections.reverse(reversed);
		EpipolarGeometryExample.findStableMatches(keypoints(3), keypoints(5),
				new MatOfDMatch(reversed.toArray(new DMatch[0])), stable);

		// The result order is the same as before, by queryIdx, even though the input was reversed.
		result = stable.toList();
		assertEquals(2, result.size());
		assertMatch(1, 0, 0.2f, result.get(0));
		assertMatch(3, 2, 0.3f, result.get(1));
	}

	@Test
	void drawMatchingPairsJoinsThePairsSideBySide() {
		Mat img1 = Mat.zeros(40, 30, CvType.CV_8U);
		Mat img2 = Mat.zeros(50, 20, CvType.CV_8U);
		Mat out = new Mat();

		EpipolarGeometryExample.drawMatchingPairs(
				new MatOfPoint2f(new Point(5, 10)),
				new MatOfPoint2f(new Point(10, 10)), img1, img2, out);

		// The width is 30 + 20 and the height is max(40, 50), and the single-channel inputs come
		// out as three-channel colour.
		assertEquals(new Size(50, 50), out.size());
		assertEquals(CvType.CV_8UC3, out.type());
		// the line runs from (5, 10) to (10 + 30, 10)
		assertTrue(Arrays.stream(out.get(10, 22)).sum() > 0);
		// Row 30 lies away from the line at y = 10, so that pixel stays black.
		assertEquals(0, Arrays.stream(out.get(30, 22)).sum());
	}

	/**
	 * Keypoint i sits at (i, i) with size 1, angle -1 and response count - 1 - i.
	 */
	private static MatOfKeyPoint keypoints(int count) {
		KeyPoint[] keypoints = new KeyPoint[count];
		for (int i = 0; i < count; i++) {
			// listed in descending response order, so that the sort matters
			keypoints[i] = new KeyPoint(i, i, 1, -1, count - 1 - i);
		}
		return new MatOfKeyPoint(keypoints);
	}

	private static float[] responses(MatOfKeyPoint keypoints) {
		KeyPoint[] array = keypoints.toArray();
		float[] responses = new float[array.length];
		for (int i = 0; i < array.length; i++) {
			responses[i] = array[i].response;
		}
		return responses;
	}

	private static void assertMatch(int queryIdx, int trainIdx, float distance,
			DMatch match) {
		assertEquals(queryIdx, match.queryIdx);
		assertEquals(trainIdx, match.trainIdx);
		assertEquals(distance, match.distance);
	}
}
