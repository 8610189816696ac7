/*
 * Estimates the epipolar geometry between two grayscale photos and writes annotated images of it.
 * main detects SIFT keypoints in both images and keeps the strongest by response through
 * filterKeypoints. It then matches reference descriptors against matching-image descriptors with
 * FLANN, keeps the closest 90 percent of matches and fits a fundamental matrix with the
 * eight-point method. It snaps the pairs onto that estimate with correctMatches, fits again, draws
 * each point's epipolar line on the other image and warps both images with homographies from
 * uncalibrated rectification. drawMatchingPairs and findStableMatches are standalone helpers, and
 * the two comparators supply the ascending sort orders used by the sorts.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Point3;
import org.opencv.core.Range;
import org.opencv.core.Scalar;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.Features2d;
import org.opencv.features2d.SIFT;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

class EpipolarGeometryExample {

	/**
	 * Draws each pair as a line on a side-by-side canvas, with img1 on the left and img2 to its
	 * right. Both images must be single-channel 8-bit, because the canvas is created as CV_8U and
	 * is converted to color only after the copies. The point sets are paired by index, and points2
	 * must hold at least as many points as points1.
	 */
	public static void drawMatchingPairs(MatOfPoint2f points1,
			MatOfPoint2f points2, Mat img1, Mat img2, Mat out) {

		// Height is the taller image's and width is the sum, so 480x640 and 400x600 images give a
		// canvas of 480 rows by 1240 columns.
		out.create(Math.max(img1.rows(), img2.rows()),
				img1.cols() + img2.cols(), CvType.CV_8U);

		img1.copyTo(out.submat(new Range(0, img1.rows()), new Range(0,
				img1.cols())));
		img2.copyTo(out.submat(new Range(0, img2.rows()), new Range(
				img1.cols(), img1.cols() + img2.cols())));

		List<Point> points1List = points1.toList();
		List<Point> points2List = points2.toList();

		// The conversion comes after copying so the gray submatrix copies match the canvas type,
		// and the result can then take colored lines.
		Imgproc.cvtColor(out, out, Imgproc.COLOR_GRAY2RGB);
		for (int pairIdx = 0; pairIdx < points1.rows(); pairIdx++) {

			// Each channel is a random value in [0, 255), so neighbouring pairs are easy to tell
			// apart, and the colors differ on every call.
			double randNumberRed = Math.random() * 255;
			double randNumberGreen = Math.random() * 255;
			double randNumberBlue = Math.random() * 255;
			Point pointImg1 = points1List.get(pairIdx);
			Point pointImg2 = points2List.get(pairIdx);

			// The img2 point is shifted right by img1.cols() because img2 starts at that column of
			// the canvas.
			Imgproc.line(out, new Point(pointImg1.x, pointImg1.y),
					new Point(pointImg2.x + img1.cols(), pointImg2.y),
					new Scalar(randNumberRed, randNumberGreen,
							randNumberBlue), 2);
		}
	}

	/**
	 * keypoint relevance filter
	 * 
	 * @param keypoints
	 * @param percent
	 *            0..100
	 * @return the keypoints with the highest response
	 */
	public static MatOfKeyPoint filterKeypoints(MatOfKeyPoint keypoints,
			int percent) {
		KeyPoint[] sourceKeypoints = keypoints.toArray();

		// The ascending order puts the highest responses at the end of the array, and the copy
		// below takes them from there.
		Arrays.sort(sourceKeypoints, KeypointComparator);

		int minLimit = 8;
		int maxLimit = sourceKeypoints.length;
		// Keeps at least 8 keypoints, the minimum FM_8POINT needs in main, or all where there are
		// fewer. For example, 200 keypoints at 80 keeps 160; 9 keypoints at 80 gives 7, raised to 8.
		int newLimit = Math.min(maxLimit, Math.max(minLimit, percent * maxLimit / 100));

		// This takes the last newLimit entries, and with no keypoints newLimit is 0, so the result
		// is empty.
		KeyPoint[] filteredKeypoints = Arrays.copyOfRange(sourceKeypoints,
				maxLimit - newLimit, maxLimit);

		MatOfKeyPoint retVal = new MatOfKeyPoint();
		retVal.fromArray(filteredKeypoints);

		return retVal;
	}

	/**
	 * For each train index, keeps only its closest query match, using tab as a train-by-query
	 * distance table where Double.MAX_VALUE means no match. keypoints1 sizes the train side and
	 * keypoints2 the query side, so every trainIdx must be below keypoints1.rows() and every
	 * queryIdx below keypoints2.rows(), or the array access throws. A query index may still appear
	 * in several results.
	 */
	public static void findStableMatches(MatOfKeyPoint keypoints1,
			MatOfKeyPoint keypoints2, MatOfDMatch matches,
			MatOfDMatch stableMatches) {
		int dim1 = keypoints1.rows();
		int dim2 = keypoints2.rows();

		double[][] tab = new double[dim1][dim2];

		// inicializálás végtelennel
		for (int i = 0; i < dim1; i++) {
			for (int j = 0; j < dim2; j++)
				tab[i][j] = Double.MAX_VALUE;
		}

		List<DMatch> matchesList = matches.toList();
		for (int idx = 0; idx < matchesList.size(); idx++) {
			DMatch currMatch = matchesList.get(idx);

			int source1Idx = currMatch.trainIdx;
			int source2Idx = currMatch.queryIdx;
			double distance = currMatch.distance;
			// If the same pair appears more than once, the later match overwrites the earlier
			// distance.
			tab[source1Idx][source2Idx] = distance;
		}

		// status[i] holds the query index currently chosen for train index i, or -1 while none is
		// chosen.
		int[] status = new int[dim1];
		for (int i = 0; i < dim1; i++) {
			status[i] = -1;
		}

		int hadUpdate;
		// Passes repeat until nothing changes, and each update either fills an empty slot or swaps
		// in a strictly closer match. For example, with train 3 matched to query 5 at 40 and to
		// query 9 at 25, query 5 is picked first and query 9 then replaces it because 40 > 25.
		do {
			hadUpdate = 0;
			for (int idx = 0; idx < matchesList.size(); idx++) {

				DMatch currMatch = matchesList.get(idx);

				int idx1 = currMatch.trainIdx;
				int idx2 = currMatch.queryIdx;
				double distance = currMatch.distance;

				if (tab[idx1][idx2] != Double.MAX_VALUE) {

					if (status[idx1] == -1) {
						status[idx1] = idx2;
						hadUpdate = 1;
					} else if (tab[idx1][status[idx1]] > distance) {
						// Clearing the replaced entry makes later passes skip that match, so it
						// cannot win the slot back.
						tab[idx1][status[idx1]] = Double.MAX_VALUE;
						status[idx1] = idx2;
						hadUpdate = 1;
					}
				}
			}
		} while (hadUpdate == 1);

		List<DMatch> stableMatchesList = new ArrayList<DMatch>();
		for (int idx1 = 0; idx1 < dim1; idx1++) {
			if (status[idx1] > -1) {
				// DMatch(query, train, distance) keeps the input orientation, and the output comes
				// out ordered by train index.
				DMatch newMatch = new DMatch(status[idx1], idx1,
						(float) tab[idx1][status[idx1]]);
				stableMatchesList.add(newMatch);
			}
		}

		stableMatches.fromList(stableMatchesList);
	}

	/**
	 * Sorting with this comparator puts the closest matches first.
	 */
	public static Comparator<DMatch> DMatchComparator = new Comparator<DMatch>() {
		public int compare(final DMatch dm1, final DMatch dm2) {
			if (dm1.distance < dm2.distance) {
				return -1;
			} else if (dm1.distance > dm2.distance) {
				return 1;
			} else {
				return 0;
			}
		}
	};

	/**
	 * Sorting with this comparator puts the lowest detector responses first.
	 */
	public static Comparator<KeyPoint> KeypointComparator = new Comparator<KeyPoint>() {
		public int compare(final KeyPoint kp1, final KeyPoint kp2) {
			if (kp1.response < kp2.response) {
				return -1;
			} else if (kp1.response > kp2.response) {
				return 1;
			} else {
				return 0;
			}
		}
	};

	static {
		// Loads the OpenCV native library when the class initializes, which happens before main or
		// any helper creates a Mat.
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	public static void main(String[] args) {

		// This is the percent of keypoints kept in each image, counted from the highest response.
		int keypointRelevanceFilterLimit = 80;

		// This is the percent of the sorted matches kept, counted from the closest.
		int matchesRelevanceFilterLimit = 90;

		String srcDir = "konyv2/";
		String imagesDir = "konyvek3/";
		String referenceImagePath = imagesDir + "konyvek4.jpg";
		String matchingImagePath = imagesDir + "konyvek6.jpg";

		Mat referenceImage = Imgcodecs.imread(referenceImagePath,
				Imgcodecs.IMREAD_GRAYSCALE);
		Mat matchingImage = Imgcodecs.imread(matchingImagePath,
				Imgcodecs.IMREAD_GRAYSCALE);

		// Create keypoints detector and descriptor extractor
		SIFT detector = SIFT.create();
		SIFT descriptorExtractor = SIFT.create();

		// Extract keypoints and descriptors for matching image
		MatOfKeyPoint keypoints_2 = new MatOfKeyPoint();
		detector.detect(matchingImage, keypoints_2);
		// Filtering comes before compute, so descriptor rows line up with the indices of the
		// filtered keypoints.
		keypoints_2 = filterKeypoints(keypoints_2,
				keypointRelevanceFilterLimit);
		Mat descriptors_2 = new Mat();
		descriptorExtractor.compute(matchingImage, keypoints_2, descriptors_2);

		// Extract keypoints and descriptors for reference image
		MatOfKeyPoint keypoints_1 = new MatOfKeyPoint();
		detector.detect(referenceImage, keypoints_1);
		keypoints_1 = filterKeypoints(keypoints_1,
				keypointRelevanceFilterLimit);
		Mat descriptors_1 = new Mat();
		descriptorExtractor.compute(referenceImage, keypoints_1, descriptors_1);

		DescriptorMatcher matcher = DescriptorMatcher
				.create(DescriptorMatcher.FLANNBASED);

		List<MatOfDMatch> matchingPairsList = new ArrayList<MatOfDMatch>();
		// Reference descriptors are the queries, so queryIdx indexes keypoints_1 and trainIdx
		// indexes keypoints_2, and k = 1 gives at most one match per reference keypoint.
		matcher.knnMatch(descriptors_1, descriptors_2, matchingPairsList, 1);
		List<DMatch> matchesList = new ArrayList<DMatch>();
		List<DMatch> usableMatchesList = new ArrayList<DMatch>();

		// reference image points1
		// matching image points2
		for (int idx = 0; idx < matchingPairsList.size(); idx++) {
			List<DMatch> currMatchesList = matchingPairsList.get(idx).toList();

			matchesList.addAll(currMatchesList);
		}

		DMatch[] matches = matchesList.toArray(new DMatch[0]);
		Arrays.sort(matches, DMatchComparator);

		// Integer division rounds down, so 160 matches at 90 percent keep 144.
		int limit = matchesRelevanceFilterLimit * matches.length / 100;
		for (int i = 0; i < limit; i++) {
			usableMatchesList.add(matches[i]);

			System.out.println("distance[" + i + "]: " + matches[i].distance);
		}

		MatOfDMatch usableMatches = new MatOfDMatch();
		usableMatches.fromList(usableMatchesList);

		Mat outputImage = new Mat();
		Features2d.drawMatches(referenceImage, keypoints_1, matchingImage,
				keypoints_2, usableMatches, outputImage);

		Imgcodecs.imwrite("reference_match_to_"
				+ new File(referenceImagePath).getName(), outputImage);

		MatOfPoint2f pointsImg1 = new MatOfPoint2f();
		MatOfPoint2f pointsImg2 = new MatOfPoint2f();

		List<Point> pointsImg1List = new ArrayList<Point>();
		List<Point> pointsImg2List = new ArrayList<Point>();

		List<Point3> pts1list = new ArrayList<Point3>();
		List<Point3> pts2list = new ArrayList<Point3>();

		List<KeyPoint> keypoints2List = keypoints_2.toList();
		List<KeyPoint> keypoints1List = keypoints_1.toList();
		for (int idx = 0; idx < usableMatchesList.size(); idx++) {

			DMatch currMatch = usableMatchesList.get(idx);
			int keypointIdxImg2 = currMatch.trainIdx;
			int keypointIdxImg1 = currMatch.queryIdx;

			Point pointImg2 = keypoints2List.get(keypointIdxImg2).pt;
			Point pointImg1 = keypoints1List.get(keypointIdxImg1).pt;

			pointsImg2List.add(pointImg2);
			pointsImg1List.add(pointImg1);

			// These are homogeneous copies of the points, with w = 1.
			pts2list.add(new Point3(pointImg2.x, pointImg2.y, 1));
			pts1list.add(new Point3(pointImg1.x, pointImg1.y, 1));
		}

		pointsImg1.fromList(pointsImg1List);
		pointsImg2.fromList(pointsImg2List);

		// Matching-image points go first, so F satisfies x_ref^T F x_match = 0. FM_8POINT needs at
		// least 8 pairs, and the 3.0 threshold and 0.99 confidence only apply to the RANSAC and
		// LMedS methods.
		Mat fMatrix = Calib3d.findFundamentalMat(pointsImg2, pointsImg1,
				Calib3d.FM_8POINT, 3.0, 0.99);

		// refine the point pairs with the first estimate, then estimate again
		Mat correctedPointsImg2 = new Mat();
		Mat correctedPointsImg1 = new Mat();
		Mat ReferenceImageCorrect = Converters
				.vector_Point2f_to_Mat(pointsImg1List);
		Mat TestingImageCorrect = Converters
				.vector_Point2f_to_Mat(pointsImg2List);
		// correctMatches takes 1xN two-channel arrays, so the Nx1 vectors are transposed.
		Calib3d.correctMatches(fMatrix, TestingImageCorrect.t(),
				ReferenceImageCorrect.t(), correctedPointsImg2,
				correctedPointsImg1);
		// The corrected points are transposed back to column form for MatOfPoint2f. They lie
		// exactly on the first estimate's epipolar geometry, and the second fit below uses them.
		pointsImg2 = new MatOfPoint2f(correctedPointsImg2.t());

		pointsImg1 = new MatOfPoint2f(correctedPointsImg1.t());

		fMatrix = Calib3d.findFundamentalMat(pointsImg2, pointsImg1,
				Calib3d.FM_8POINT, 3.0, 0.99);

		System.out.println(fMatrix.dump());

		Mat pts11 = new Mat();
		Mat pts22 = new Mat();
		// Adds a third coordinate of 1 to each corrected point, as computeCorrespondEpilines takes
		// them here.
		Calib3d.convertPointsToHomogeneous(correctedPointsImg1, pts11);
		Calib3d.convertPointsToHomogeneous(correctedPointsImg2, pts22);

		Mat epils1 = new Mat();
		Mat epils2 = new Mat();

		// the second image's points are used to calculate the epilines on
		// the first image, that's why we switch the arguments
		Calib3d.computeCorrespondEpilines(pts22, 1, fMatrix, epils1);

		// whichImage 2 treats pts11 as points of F's second image, the reference, so these lines
		// fall on the matching image.
		Calib3d.computeCorrespondEpilines(pts11, 2, fMatrix, epils2);

		System.out.println(epils1.dump());

		System.out.println("pontok mentése tömbbe");

		Mat illesztoimage = referenceImage.clone();

		// The image is converted to three channels so the magenta (255, 0, 255) lines show in
		// color.
		Imgproc.cvtColor(illesztoimage, illesztoimage, Imgproc.COLOR_GRAY2BGR);
		System.out.println("kép mentése epilines_1");
		// This writes the image before any line is drawn, and the write below replaces the same
		// file.
		Imgcodecs.imwrite("epilines_" + new File(referenceImagePath).getName(),
				illesztoimage);

		for (int i = 0; i < epils1.rows(); i++) {

			double[] linepar = epils1.get(i, 0);
			double a = linepar[0];
			double b = linepar[1];
			double c = linepar[2];

			// Each line a x + b y + c = 0 is drawn from x = 0 to the right edge. For example, a =
			// 0.1, b = -1 and c = 50 on a 640-wide image run from (0, 50) to (640, 114), and
			// Imgproc.line clips the parts outside the image.
			Point p1 = new Point(0, (-c) / b);
			Point p2 = new Point(illesztoimage.cols(),
					(-(c + a * illesztoimage.cols())) / b);

			Scalar linecol = new Scalar(255, 0, 255);
			Imgproc.line(illesztoimage, p1, p2, linecol);
		}

		System.out.println("kép mentése epilines_1");
		Imgcodecs.imwrite("epilines_" + new File(referenceImagePath).getName(),
				illesztoimage);

		Mat illesztoimage2 = matchingImage.clone();
		Imgproc.cvtColor(illesztoimage2, illesztoimage2, Imgproc.COLOR_GRAY2BGR);
		for (int i = 0; i < epils2.rows(); i++) {

			double[] linepar = epils2.get(i, 0);
			double a = linepar[0];
			double b = linepar[1];
			double c = linepar[2];

			// Same drawing as above, here on the matching image with the lines from the reference
			// points.
			Point p1 = new Point(0, (-c) / b);
			Point p2 = new Point(illesztoimage2.cols(),
					(-(c + a * illesztoimage2.cols())) / b);

			Scalar linecol = new Scalar(255, 0, 255);
			Imgproc.line(illesztoimage2, p1, p2, linecol);
		}

		System.out.println("kép mentése epilines_1");
		Imgcodecs.imwrite("epilines_" + new File(matchingImagePath).getName(),
				illesztoimage2);

		Mat H1 = new Mat();
		Mat H2 = new Mat();

		Mat rr = illesztoimage.clone();
		Mat rematching = illesztoimage2.clone();
		// Matching-image points come first here as well, so H1 rectifies the matching image and H2
		// the reference. Both use the reference image size, and 3.0 is the epipolar-error
		// threshold for excluding outliers.
		Calib3d.stereoRectifyUncalibrated(pointsImg2, pointsImg1, fMatrix,
				referenceImage.size(), H1, H2, 3.0);
		// rr is the rectified reference with its epilines drawn, and warpPerspective keeps the
		// input size.
		Imgproc.warpPerspective(illesztoimage, rr, H2, illesztoimage.size());
		Imgproc.warpPerspective(illesztoimage2, rematching, H1,
				illesztoimage2.size());

		Imgcodecs.imwrite("rectified_" + new File(referenceImagePath).getName(),
				rr);
		// This file holds the rectified matching image, with its epilines drawn.
		Imgcodecs.imwrite("rectified_ref_to_" + new File(referenceImagePath).getName(),
				rematching);
	}
}
