/*
 * Static astronomy and time-formatting helpers, with all instants in Unix epoch seconds. A
 * sunrise-equation chain gives sun rise and set times, a lunation series gives moon phase
 * instants, and a simplified lunar orbit model gives the moon's azimuth, altitude and distance.
 * findRiseSetEvents samples that position across one local day and passes each bracketed crossing
 * to a false-position refiner, which leaves its last position in the static lastDetails for the
 * caller to copy. computeTransitions lists phase instants from phaseTime, which moonIllumination
 * and moonPhaseName read.
 */
package app.ads;

import android.content.Context;
import android.text.format.DateUtils;

import com.quaveren.weather.pocketweather.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

public abstract class TimeFormatter {

	/**
	 * One sampled event: isTransit marks an azimuth crossing of 180 degrees, otherwise isRising
	 * tells an upward altitude crossing from a downward one; details is the position the refiner
	 * last computed.
	 */
	public static class CrossingEvent {
		public long time;
		public boolean isRising;
		public boolean isTransit;
		double[] details;
	}

	/**
	 * Wraps to [-180, 180); the extra +360 undoes Java's signed remainder, e.g. 190 gives -170 and
	 * -190 gives 170.
	 */
	private static double NormLongitude(double lng) {
		return ((lng + 180) % 360 + 360) % 360 - 180;
	}
	/**
	 * Wraps to [0, 360), e.g. -30 gives 330.
	 */
	private static double NormDegrees(double deg) {
		return (deg % 360 + 360) % 360;
	}

	private static TimeZone zone = TimeZone.getDefault();
	private static String label = "";

	/**
	 * One static slot, written by each refine call and read straight after by findRiseSetEvents,
	 * so any refine call in between replaces it.
	 */
	private static double[] lastDetails = null;

	private static double asinDeg(double r) {
		return Math.toDegrees(Math.asin(r));
	}
	private static double atan2Deg(double y, double x) {
		return Math.toDegrees(Math.atan2(y, x));
	}
	private static double sinDeg(double deg) {
		return Math.sin(Math.toRadians(deg));
	}
	private static double cosDeg(double deg) {
		return Math.cos(Math.toRadians(deg));
	}

	private static double ToJulianDate(long epochSec) {
		return epochSec * 1.0 / 86400.0 + 2440587.0;
	}
	/**
	 * The long cast truncates toward zero, so -2.5 becomes -2, not -3.
	 */
	private static long julianDayNumber(double julianDate) {
		return (long)(julianDate - 2451545.0 + 0.0008);
	}

	/**
	 * Moves the day count by longitude as a fraction of a day, e.g. longitude 90 puts noon 0.25
	 * day earlier.
	 */
	private static double meanSolarNoon(long epochSeconds, double longitude) {
		return julianDayNumber(ToJulianDate(epochSeconds)) - longitude / 360;
	}

	/**
	 * The remainder keeps Java's sign, so a negative day gives a negative anomaly, which the sines
	 * below accept.
	 */
	private static double Mean_Anomaly(double day) {
		return (357.5291 + 0.98560028 * (day)) % 360;
	}

	private static double Equation_of_Center(double Mean_Anomaly) {
		double C1 = 1.9148;
		double C2 = 0.0200;
		double C3 = 0.0003;

		return (C1 * Math.sin(1*Mean_Anomaly * Math.PI / 180) +
				C2 * Math.sin(2*Mean_Anomaly * Math.PI / 180) +
				C3 * Math.sin(3*Mean_Anomaly * Math.PI / 180));
	}

	private static double Ecliptic_Longitude(double Mean_Anomaly, double Equation_of_Center) {
		return (Mean_Anomaly + Equation_of_Center + 180 + 102.9372) % 360;
	}

	private static double Corrected_Julian_Date(double Mean_Solar_Noon, double Mean_Anomaly, double Ecliptic_Longitude) {
		return (Mean_Solar_Noon + 2451545.5 + 0.0053 * Math.sin(1*Mean_Anomaly * Math.PI / 180) - 0.0069 * Math.sin(2*Ecliptic_Longitude * Math.PI / 180));
	}

	/**
	 * Returns radians, unlike the degree-based steps around it; Hour_Angle takes this radian value
	 * as is.
	 */
	private static double Solar_declination(double Ecliptic_Longitude) {
		// the second factor is the sine of the axial tilt, given in radians
		return Math.asin(Math.sin(1*Ecliptic_Longitude * Math.PI / 180 ) * Math.sin(0.40910517666747087));
	}

	private static double Hour_Angle(double Latitude, double Solar_declination) {
		// sine of the horizon height, given in radians
		double Sine_of_Horizon = Math.sin(-0.014486232791552934);
		double Latitude_Radians = Latitude * Math.PI / 180;

		// Clamping to [-1, 1] keeps acos from NaN: a ratio below -1 gives 180 degrees, and above 1
		// gives 0, making rise and set equal.
		return Math.acos(Math.max(-1.0, Math.min(1.0, (Sine_of_Horizon - Math.sin(Latitude_Radians) * Math.sin(Solar_declination)) / Math.cos(Latitude_Radians) / Math.cos(Solar_declination)))) * 180 / Math.PI;
	}

	private static long julianToEpochSeconds(double JDn) { return (long)(86400 * JDn - 2.108667168E11); }

	/**
	 * Rise and set lie symmetric around the corrected date, Hour_Angle/360 of a day each side,
	 * e.g. 90 degrees puts them 6 hours apart from it.
	 */
	static long[] riseAndSetTimes(long epochSeconds, double latitude, double longitude) {
		double Mean_Solar_Noon = meanSolarNoon(epochSeconds, longitude);
		double Mean_Anomaly = Mean_Anomaly(Mean_Solar_Noon);
		double Equation_of_Center = Equation_of_Center(Mean_Anomaly);
		double Ecliptic_Longitude = Ecliptic_Longitude(Mean_Anomaly, Equation_of_Center);
		double Solar_declination = Solar_declination(Ecliptic_Longitude);
		double Hour_Angle = Hour_Angle(latitude, Solar_declination);
		double Corrected_Julian_Date = Corrected_Julian_Date(Mean_Solar_Noon, Mean_Anomaly, Ecliptic_Longitude);
		long Rise_Time = julianToEpochSeconds(Corrected_Julian_Date - Hour_Angle / 360);
		long Set_Time = julianToEpochSeconds(Corrected_Julian_Date + Hour_Angle / 360);
		return new long[] { Rise_Time, Set_Time };
	}

	/**
	 * Whole seconds from the instant to 23:59:59 of its calendar day in the named zone, e.g. 3599
	 * at 23:00:00 local; an unknown id makes TimeZone.getTimeZone fall back to GMT.
	 */
	public static long secondsToDayEnd(long epochSeconds, String zoneId) {
		Calendar ENDday = Calendar.getInstance();
		long currentMillis = epochSeconds * 1000;
		TimeZone tz = TimeZone.getTimeZone(zoneId);
		ENDday.setTimeZone(tz);
		ENDday.setTime(new Date(currentMillis));
		ENDday.set(Calendar.HOUR_OF_DAY, 23);
		ENDday.set(Calendar.MINUTE, 59);
		ENDday.set(Calendar.SECOND, 59);
		ENDday.set(Calendar.MILLISECOND, 59);
		return (ENDday.getTimeInMillis() - currentMillis) / 1000;
	}

	private static double daysSinceEpochBase(long epochSec) {
		return (epochSec - 947160000L) / 86400.0;
	}

	private static double daysSinceJ2000(long epochSeconds) {
		return (epochSeconds - 946598400L) / 86400.0;
	}

	/**
	 * Uses the same offset as daysSinceEpochBase, so it maps phaseTime's day value back to epoch
	 * seconds.
	 */
	private static long toEpochSeconds(double days) {
		return (long)(86400 * days + 9.4716E08);
	}

	/**
	 * n is whole cycles since the base plus forPhases, so offsets 0, 0.25, 0.5 and 0.75 pick the
	 * phases computeTransitions asks for; jde0 is the mean instant in days from the base, to which
	 * a correction set chosen by the offset and a shared set of small terms are added.
	 */
	private static long phaseTime(long epochSeconds, double forPhases) {
		// floor keeps n on a whole cycle before the offset, e.g. 100 days gives floor(3.386) = 3,
		// so a quarter request uses n = 3.25.
		double n = Math.floor(daysSinceEpochBase(epochSeconds) / 29.53058868) + forPhases;

		double t = n / 1236.85;
		double t2 = t * t;
		double t3 = t2 * t;
		double t4 = t3 * t;
		double jde0 = 29.530588861 * n + 0.00015437 * t2 - 0.000000150 * t3 + 0.00000000073 * t4;

		double msun = NormDegrees(2.5534 + 29.10535669 * n - 0.0000218 * t2 - 0.00000011 * t3);
		double mmoon = NormDegrees(201.5643 + 385.81693528 * n + 0.0107438 * t2 + 0.00001239 * t3 - 0.000000058 * t4);
		double fmoon = NormDegrees(160.7108 + 390.67050274 * n - 0.0016341 * t2 - 0.00000227 * t3 + 0.000000011 * t4);
		double Omoon = NormDegrees(124.7746 - 1.56375580 * n + 0.0020691 * t2 + 0.00000215 * t3);

		double E = 1 - 0.002516 * t - 0.0000074 * t2;

		double jde = jde0;
		// Offsets match within 0.01; an offset outside all four gets only the shared terms below.
		if (Math.abs(forPhases) < 0.01) {
			jde = jde0 + (
					  -0.40720 * sinDeg(mmoon)
					+ 0.17241 * E * sinDeg(msun)
					+ 0.01608 * sinDeg(2 * mmoon)
					+ 0.01039 * sinDeg(2 * fmoon)
					+ 0.00739 * E * sinDeg(mmoon - msun)
					- 0.00514 * E * sinDeg(mmoon + msun)
					+ 0.00208 * E * E * sinDeg(2 * msun)
					- 0.00111 * sinDeg(mmoon - 2 * fmoon)
					- 0.00057 * sinDeg(mmoon + 2 * fmoon)
					+ 0.00056 * E * sinDeg(2 * mmoon + msun)
					- 0.00042 * sinDeg(3 * mmoon)
					+ 0.00042 * E * sinDeg(msun + 2 * fmoon)
					+ 0.00038 * E * sinDeg(msun - 2 * fmoon)
					- 0.00024 * E * sinDeg(2 * mmoon - msun)
					- 0.00017 * sinDeg(Omoon)
					- 0.00007 * sinDeg(mmoon + 2 * msun)
					+ 0.00004 * sinDeg(2 * (mmoon - fmoon))
					+ 0.00004 * sinDeg(3 * msun)
					+ 0.00003 * sinDeg(mmoon + msun - 2 * fmoon)
					+ 0.00003 * sinDeg(2 * (mmoon + fmoon))
					- 0.00003 * sinDeg(mmoon + msun + 2 * fmoon)
					+ 0.00003 * sinDeg(mmoon - msun + 2 * fmoon)
					- 0.00002 * sinDeg(mmoon - msun - 2 * fmoon)
					- 0.00002 * sinDeg(3 * mmoon + msun)
					+ 0.00002 * sinDeg(4 * mmoon)
			);
		} else if (Math.abs(forPhases-.5) < 0.01) {
			// full moon
			jde = jde0 + (
					  -0.40614 * sinDeg(mmoon)
					+ 0.17302 * E * sinDeg(msun)
					+ 0.01614 * sinDeg(2 * mmoon)
					+ 0.01043 * sinDeg(2 * fmoon)
					+ 0.00734 * E * sinDeg(mmoon - msun)
					- 0.00515 * E * sinDeg(mmoon + msun)
					+ 0.00209 * E * E * sinDeg(2 * msun)
					- 0.00111 * sinDeg(mmoon - 2 * fmoon)
					- 0.00057 * sinDeg(mmoon + 2 * fmoon)
					+ 0.00056 * E * sinDeg(2 * mmoon + msun)
					- 0.00042 * sinDeg(3 * mmoon)
					+ 0.00042 * E * sinDeg(msun + 2 * fmoon)
					+ 0.00038 * E * sinDeg(msun - 2 * fmoon)
					- 0.00024 * E * sinDeg(2 * mmoon - msun)
					- 0.00017 * sinDeg(Omoon)
					- 0.00007 * sinDeg(mmoon + 2 * msun)
					+ 0.00004 * sinDeg(2 * (mmoon - fmoon))
					+ 0.00004 * sinDeg(3 * msun)
					+ 0.00003 * sinDeg(mmoon + msun - 2 * fmoon)
					+ 0.00003 * sinDeg(2 * (mmoon + fmoon))
					- 0.00003 * sinDeg(mmoon + msun + 2 * fmoon)
					+ 0.00003 * sinDeg(mmoon - msun + 2 * fmoon)
					- 0.00002 * sinDeg(mmoon - msun - 2 * fmoon)
					- 0.00002 * sinDeg(3 * mmoon + msun)
					+ 0.00002 * sinDeg(4 * mmoon)
			);
		} else if (Math.abs(forPhases-.25) < 0.01 || Math.abs(forPhases-.75) < 0.01) {
			// quarter phases
			jde = jde0 + (
					  -0.62801 * sinDeg(mmoon)
					+ 0.17172 * E * sinDeg(msun)
					- 0.01183 * E * sinDeg(mmoon + msun)
					+ 0.00862 * sinDeg(2 * mmoon)
					+ 0.00804 * sinDeg(2 * fmoon)
					+ 0.00454 * E * sinDeg(mmoon - msun)
					+ 0.00204 * E * E * sinDeg(2 * msun)
					- 0.00180 * sinDeg(mmoon - 2 * fmoon)
					- 0.00070 * sinDeg(mmoon + 2 * fmoon)
					- 0.00040 * sinDeg(3 * mmoon)
					- 0.00034 * E * sinDeg(2 * mmoon - msun)
					+ 0.00032 * E * sinDeg(msun + 2 * fmoon)
					+ 0.00032 * E * sinDeg(msun - 2 * fmoon)
					- 0.00028 * E * E * sinDeg(mmoon + 2 * msun)
					+ 0.00027 * E * sinDeg(2 * mmoon + msun)
					- 0.00017 * sinDeg(Omoon)
					- 0.00005 * sinDeg(mmoon - msun - 2 * fmoon)
					+ 0.00004 * sinDeg(2 * mmoon + 2 * fmoon)
					- 0.00004 * sinDeg(mmoon + msun + 2 * fmoon)
					+ 0.00004 * sinDeg(mmoon - 2 * msun)
					+ 0.00003 * sinDeg(mmoon + msun - 2 * fmoon)
					+ 0.00003 * sinDeg(3 * msun)
					+ 0.00002 * sinDeg(2 * mmoon - 2 * fmoon)
					+ 0.00002 * sinDeg(mmoon - msun + 2 * fmoon)
					- 0.00002 * sinDeg(3 * mmoon + msun)
			);
			// The same cosine correction is added for offset 0.25 and subtracted for 0.75.
			if (forPhases < 0.5) {
				jde = jde + (
						  0.00306
						- 0.00038 * cosDeg(msun)
						+ 0.00026 * cosDeg(mmoon)
						- 0.00002 * cosDeg(mmoon - msun)
						+ 0.00002 * cosDeg(mmoon + msun)
						+ 0.00002 * cosDeg(2 * fmoon)
				);
			} else {
				jde = jde - (
						  0.00306
						- 0.00038 * cosDeg(msun)
						+ 0.00026 * cosDeg(mmoon)
						- 0.00002 * cosDeg(mmoon - msun)
						+ 0.00002 * cosDeg(mmoon + msun)
						+ 0.00002 * cosDeg(2 * fmoon)
				);
			}
		}

		// additional corrections, applied for every phase offset
		double drift = 0.009173 * t2;
		// All fourteen arguments share the t-squared drift and are wrapped before their sines.
		double a1 = NormDegrees(299.77 + 0.107408 * n - drift);
		double a2 = NormDegrees(251.88 + 0.016321 * n - drift);
		double a3 = NormDegrees(251.83 + 26.651886 * n - drift);
		double a4 = NormDegrees(349.42 + 36.412478 * n - drift);
		double a5 = NormDegrees(84.66 + 18.206239 * n - drift);
		double a6 = NormDegrees(141.74 + 53.303771 * n - drift);
		double a7 = NormDegrees(207.14 + 2.453732 * n - drift);
		double a8 = NormDegrees(154.84 + 7.30686 * n - drift);
		double a9 = NormDegrees(34.52 + 27.261239 * n - drift);
		double a10 = NormDegrees(207.19 + 0.121824 * n - drift);
		double a11 = NormDegrees(291.34 + 1.844379 * n - drift);
		double a12 = NormDegrees(161.72 + 24.198154 * n - drift);
		double a13 = NormDegrees(239.56 + 25.513099 * n - drift);
		double a14 = NormDegrees(331.55 + 3.592518 * n - drift);

		jde = jde
				+ 0.000325 * sinDeg(a1) + 0.000165 * sinDeg(a2) + 0.000164 * sinDeg(a3) + 0.000126 * sinDeg(a4)
				+ 0.000110 * sinDeg(a5) + 0.000062 * sinDeg(a6) + 0.000060 * sinDeg(a7) + 0.000056 * sinDeg(a8)
				+ 0.000047 * sinDeg(a9) + 0.000042 * sinDeg(a10) + 0.000040 * sinDeg(a11) + 0.000037 * sinDeg(a12)
				+ 0.000035 * sinDeg(a13) + 0.000023 * sinDeg(a14);
		return toEpochSeconds(jde);
	}

	// Computes the Moon's azimuth and altitude in degrees for the given observer,
	// and its distance from the Earth's centre in metres at index 4.
	private static double[] computeBodyPosition(long epochSeconds, double longitude, double latitude) {
		// wholeDays truncates d so that d - wholeDays at the hour angle is the fraction of the
		// day.
		double d = daysSinceJ2000(epochSeconds);
		int wholeDays = (int) d;
		double Msun = NormDegrees(356.0470 + d * 0.9856002585); // Sun's mean anomaly
		double sunLon = NormDegrees(282.9404 + 4.70935e-5 * d + Msun); // Sun's mean longitude

		double omega = NormDegrees( 125.1228 - 0.0529538083 * d ); // Longitude of the ascending node
		double i = 5.1454;                           // Inclination angle between the ecliptic and the Moon orbit plane
		double w = NormDegrees( 318.0634 + 0.1643573223 * d );    // Argument of perigee
		double a = 60.2666;                   // Mean distance from the Earth (in Earth radii)
		double e = 0.0549;                           // Orbital eccentricity
		double M = NormDegrees( 115.3654 + 13.0649929509 * d );   // Mean anomaly

		// Eccentric anomaly, first approximation
		double E1 = NormDegrees(sinDeg( M ) * 3.1455382952682194 * ( cosDeg( M ) * e + 1.0 ) + M);

		// Refined by at most 10 Newton iterations
		double E = E1;
		// Newton steps on Kepler's relation stop once a step moves E by under 0.00001 degrees,
		// else after ten steps with the last value kept.
		for (int iteration = 0; iteration < 10; iteration++) {
			double nextE = E - ( E - sinDeg( E ) * 3.1455382952682194 - M ) /
					  ( 1 - cosDeg( E ) * e );
			boolean converged = Math.abs( nextE - E ) < 0.00001;
			E = nextE;
			if (converged) break;
		}

		// Moon's distance and its true anomaly
		double xv = a * ( cosDeg( E ) - e );
		double yv = a * Math.sqrt( 0.99698599 ) * sinDeg( E );

		double v = atan2Deg( yv, xv );
		double r = Math.sqrt( xv * xv + yv * yv );   // Distance from the Earth, in earth radii

		// Moon's position in the 3-D space
		double xh = r * ( cosDeg( omega ) * cosDeg( v + w ) - sinDeg( omega ) * sinDeg( v + w ) * cosDeg( i ) );
		double yh = r * ( sinDeg( omega ) * cosDeg( v + w ) + cosDeg( omega ) * sinDeg( v + w ) * cosDeg( i ) );
		double zh = r * sinDeg( v + w ) * sinDeg( i );

		// Lunar Geocentric Position
		double Lon = atan2Deg( yh, xh );
		Lon = NormDegrees(Lon);
		double Lat = atan2Deg( zh, Math.sqrt( xh*xh + yh*yh ) );
		Lat = NormLongitude(Lat);
		// distance in earth radii
		double Rv = Math.sqrt( xh*xh + yh*yh + zh*zh );

		//    Perturbations

		double lm = NormDegrees( omega + w + M ); // Moon's mean longitude
		double ls = sunLon; // Sun's mean longitude
		double ds = NormDegrees( lm - ls );  // Difference in longitudes
		double F = NormDegrees( lm - omega ); // Moon's argument of latitude (mean distance of the Moon from its ascending node)

		double Mm = M; // Mean anomaly of the Moon
		// Only the largest terms used
		double perturb_Lon =
				-1.274     * sinDeg( Mm - 2 * ds )
						+0.658     * sinDeg( 2 * ds )
						-0.186     * sinDeg( Msun )
						-0.059     * sinDeg( 2 * Mm - 2 * ds )
						-0.057     * sinDeg( Mm - 2 * ds + Msun )
						+0.053     * sinDeg( Mm + 2 * ds )
						+0.046     * sinDeg( 2 * ds - Msun )
						+0.041     * sinDeg( Mm - Msun )
						-0.035     * sinDeg( ds )
						-0.031     * sinDeg( Mm + Msun )
						-0.015     * sinDeg( 2 * F - 2 * ds )
						+0.011     * sinDeg( Mm - 4 * ds );

		double perturb_Lat =
				-0.173     * sinDeg( F - 2 * ds )
						-0.055     * sinDeg( Mm - F - 2 * ds )
						-0.046     * sinDeg( Mm + F - 2 * ds )
						+0.033     * sinDeg( F + 2 * ds )
						+0.017     * sinDeg( 2 * Mm + F );

		double perturb_R =
				-0.58      * cosDeg( Mm - 2 * ds )
						-0.46      * cosDeg( 2 * ds );

		// The perturbations adjust ecliptic longitude, latitude and distance after the geocentric
		// conversion.
		Lon += perturb_Lon;
		Lat += perturb_Lat;
		Rv += perturb_R;

		//    Equatorial Coordinates

		double x = Rv * cosDeg (Lon) * cosDeg (Lat);
		double y = Rv * sinDeg (Lon) * cosDeg (Lat);
		double z = Rv * sinDeg (Lat);


		//     Converting ecliptic to equatorial coordinates
		double epsilon = 23.4393 - 3.563E-7 * d;

		double xequat = x;
		double yequat = y * cosDeg (epsilon) - z * sinDeg (epsilon);
		double zequat = y * sinDeg (epsilon) + z * cosDeg (epsilon);

		double RA  = atan2Deg( yequat, xequat );
		RA = NormDegrees(RA);
		double Dec = NormLongitude(atan2Deg( zequat, Math.sqrt(xequat*xequat + yequat*yequat) ));

		//HourAngle
		double gmst0 = NormDegrees(sunLon + 180);
		// The day fraction times 24*15 turns hours into degrees, e.g. a quarter day adds 90; the
		// sum is left unwrapped since only its sine and cosine are used.
		double hourAngle = gmst0 + (d - wholeDays) * 24. * 15. + longitude - RA;

		double t1 = cosDeg (hourAngle) * cosDeg (Dec);
		double t2 = sinDeg (hourAngle) * cosDeg (Dec);
		double t3 = sinDeg (Dec);
		double xhor = t1 * sinDeg (latitude) - t3 * cosDeg (latitude);
		double yhor = t2;
		double zhor = t1 * cosDeg (latitude) + t3 * sinDeg (latitude);

		// atan2 gives (-180, 180], so adding 180 moves azimuth into [0, 360], where
		// findRiseSetEvents watches for 180.
		double azimuth = atan2Deg (yhor, xhor) + 180;
		double altitude = asinDeg (zhor);

		// Indices 2 and 3 are always zero; index 4 scales earth radii to metres.
		return new double[] { azimuth, altitude, 0, 0, Rv * 6378100 };
	}


	/**
	 * Events come out in step order; within one step the transit is listed before the rise or set.
	 */
	public static ArrayList<CrossingEvent> findRiseSetEvents(long epochSeconds, double longitude, double latitude) {
		ArrayList<CrossingEvent> result = new ArrayList<CrossingEvent>();
		double d = daysSinceJ2000(epochSeconds);
		// Seconds past the last whole-day boundary counted from daysSinceJ2000's base, so samples
		// align to that boundary.
		long secondsInto = (long)((d - (long) d)*24*60*60);
		long sampleInterval = 20 * 60;
		int zoneOffsetSeconds = (TimeZone.getDefault().getOffset(epochSeconds * 1000) / 1000);
		// The device zone offset makes the window the local day, e.g. at UTC+2 sampling starts
		// 7200 seconds before the boundary; the inclusive bound gives 73 samples 1200 seconds
		// apart.
		long startSecondsInDay = 0 - zoneOffsetSeconds;
		long endSecondsInDay = 24*60*60 - zoneOffsetSeconds;

		long secs = startSecondsInDay;
		double[] prevPos = null;
		long prevSec = secs;

		for (; secs <= endSecondsInDay; secs += sampleInterval) {
			long newEpochSeconds = epochSeconds - secondsInto + secs;
			double[] newPos = computeBodyPosition(newEpochSeconds, longitude, latitude);
			if (prevPos != null && newPos != null) {
				CrossingEvent ev = null;

				// A wrap of azimuth from near 360 back to 0 does not count as a transit.
				if (prevPos[0] <= 180 && newPos[0] >= 180) {
					ev = new CrossingEvent();
					ev.time = refineTransit(epochSeconds - secondsInto + prevSec, newEpochSeconds, prevPos, newPos, longitude, latitude);
					ev.isRising = false;
					ev.isTransit = true;
					ev.details = lastDetails;
					result.add(ev);
				}

				// When both samples are exactly zero the set test wins; a single zero sample joins
				// whichever side the other sample lies on.
				if (prevPos[1] >= 0 && newPos[1] <= 0) {
					ev = new CrossingEvent();
					ev.time = refineZeroCrossing(epochSeconds - secondsInto + prevSec, newEpochSeconds, prevPos, newPos, longitude, latitude);
					ev.isRising = false;
					ev.isTransit = false;
					ev.details = lastDetails;
					result.add(ev);
				} else if (prevPos[1] <= 0 && newPos[1] >= 0) {
					ev = new CrossingEvent();
					ev.time = refineZeroCrossing(epochSeconds - secondsInto + prevSec, newEpochSeconds, prevPos, newPos, longitude, latitude);
					ev.isRising = true;
					ev.isTransit = false;
					ev.details = lastDetails;
					result.add(ev);
				}
			}
			// prevSec keeps the in-day offset so the bracket start is rebuilt from the same base
			// as newEpochSeconds.
			prevSec = secs;
			prevPos = newPos;
		}

		return result;
	}

	/**
	 * False-position search for zero altitude between two bracketing samples: each step evaluates
	 * the moon where the line through both ends meets zero and replaces the end on the same side.
	 * If the same end survives twice running its value is halved, pulling the next estimate toward
	 * it; this writes into the arrays themselves, including the caller's startPos and endPos.
	 */
	private static long refineZeroCrossing(
			long startEpochSeconds, long endEpochSeconds,
			double[] startPos, double[] endPos,
			double longitude, double latitude) {
		final int idx = 1;
		double nextSec = 0;
		double left = Double.NaN;
		double right = Double.NaN;
		int lastSide = 0;
		long lhs = startEpochSeconds;
		long rhs = endEpochSeconds;
		double[] rhsPosition = endPos;
		double[] lhsPosition = startPos;
		double[] nextPosition = new double[0];
		for (int i = 0; i < 30; i++) {
			left = lhsPosition[idx];
			right = rhsPosition[idx];
			// e.g. left 2 at lhs 0 and right -1 at rhs 300 gives 600/3 = 200.
			nextSec = (long)((left * rhs - right * lhs)/(left - right));
			// Stops on a bracket of one second or less, an altitude within 0.001 degrees, 30
			// steps, or a new value sharing no sign with either end.
			if (Math.abs(rhs - lhs) <= 1) break;
			nextPosition = computeBodyPosition((long)nextSec, longitude, latitude);
			if (Math.abs(nextPosition[idx]) <= .001) break;
			if (nextPosition[idx] * rhsPosition[idx] > 0) {
				if (lastSide == -1) {
					lhsPosition[idx] /= 2;
				}
				rhs = (long)nextSec;
				rhsPosition = nextPosition;
				lastSide = -1;
			} else if (nextPosition[idx] * lhsPosition[idx] > 0) {
				if (lastSide == 1) {
					rhsPosition[idx] /= 2;
				}
				lhs = (long)nextSec;
				lhsPosition = nextPosition;
				lastSide = 1;
			} else {
				break;
			}
		}
		// If the bracket was already one second wide, nothing was computed and lastDetails becomes
		// an empty array.
		lastDetails = nextPosition;
		return (long)nextSec;
	}

	/**
	 * The same search on azimuth minus 180, so the root is the 180-degree crossing; halving moves
	 * the kept end's azimuth halfway toward 180.
	 */
	private static long refineTransit(
			long startEpochSeconds, long endEpochSeconds,
			double[] startPos, double[] endPos,
			double longitude, double latitude) {
		final int idx = 0;
		double nextSec = 0;
		double left = Double.NaN;
		double right = Double.NaN;
		int lastSide = 0;
		long lhs = startEpochSeconds;
		long rhs = endEpochSeconds;
		double[] rhsPosition = endPos;
		double[] lhsPosition = startPos;
		double[] nextPosition = new double[0];
		for (int i = 0; i < 30; i++) {
			left = lhsPosition[idx] - 180;
			right = rhsPosition[idx] - 180;
			nextSec = (long)((left * rhs - right * lhs)/(lhsPosition[idx] - rhsPosition[idx]));
			if (Math.abs(rhs - lhs) <= 1) break;
			nextPosition = computeBodyPosition((long)nextSec, longitude, latitude);
			if (Math.abs(nextPosition[idx] - 180) <= .001) break;
			if ((nextPosition[idx] - 180) * (rhsPosition[idx] - 180) > 0) {
				if (lastSide == -1) {
					lhsPosition[idx] = 180 + (lhsPosition[idx] - 180) / 2;
				}
				rhs = (long)nextSec;
				rhsPosition = nextPosition;
				lastSide = -1;
			} else if ((nextPosition[idx] - 180) * (lhsPosition[idx] - 180) > 0) {
				if (lastSide == 1) {
					rhsPosition[idx] = 180 + (rhsPosition[idx] - 180) / 2;
				}
				lhs = (long)nextSec;
				lhsPosition = nextPosition;
				lastSide = 1;
			} else {
				break;
			}
		}
		lastDetails = nextPosition;
		return (long)nextSec;
	}

	/**
	 * Start and end are the same instant, so a single time of day prints, in 24-hour style only
	 * when the device setting asks for it.
	 */
	public static String formatDateRange(Context context, long epochSeconds, String olsonTimeZone) {
		String data;
		if (android.text.format.DateFormat.is24HourFormat(context)) {
			data = android.text.format.DateUtils.formatDateRange(context, new Formatter(), epochSeconds * 1000, epochSeconds * 1000, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_ABBREV_TIME, olsonTimeZone).toString();
		} else {
			data = android.text.format.DateUtils.formatDateRange(context, new Formatter(), epochSeconds * 1000, epochSeconds * 1000, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME, olsonTimeZone).toString();
		}
		return data;
	}

	public static String formatDate(String pattern, long epochSeconds, Locale locale, TimeZone zone) {
		DateFormat dateFormat = new SimpleDateFormat(pattern, locale);
		dateFormat.setTimeZone(zone);
		String data = dateFormat.format(new Date(epochSeconds * 1000));
		return data;
	}

	/**
	 * Fills count instants in groups of offsets 0, 0.25, 0.5 and 0.75, each group from a request
	 * time advanced by monthDelta, so count 5 ends on the next cycle's offset 0. If the first
	 * instant lies after epochSeconds the list is rebuilt from half a month earlier, repeating
	 * until it starts at or before it.
	 */
	public static long[] computeTransitions(long epochSeconds, int count) {
		long transits[] = new long[count];

		long currentRequestTime = epochSeconds;
		int targetPosition = 0;
		while (targetPosition < count) {
			double nextOffsetForPhase = 0.;
			while (nextOffsetForPhase < 1 && targetPosition < count) {
				// request as many upcoming phases
				transits[targetPosition] = phaseTime(currentRequestTime, nextOffsetForPhase);
				nextOffsetForPhase += .25;
				targetPosition++;
			}
			double monthDelta = 2551442.8619520003;
			currentRequestTime += monthDelta;
		}
		if (transits[0] > epochSeconds) {
			// the first phase lies after the requested time: start half a month earlier
			return computeTransitions(epochSeconds - 1275721L, count);
		}
		return transits;
	}


	/**
	 * Across each interval between listed instants the angle rises by PI/2, and (cos + 1) / 2
	 * keeps the result in [0, 1]: at values[0] the angle is PI, giving 0, and at values[2] it is
	 * 2*PI, giving 1. computeTransitions keeps values[0] at or before epochSeconds, so the last
	 * branch covers everything from values[3] on.
	 */
	public static double moonIllumination(long epochSeconds) {
		long[] values = computeTransitions(epochSeconds, 5);
		double coeff = 0.;
		if (values[0] <= epochSeconds && epochSeconds < values[1]) {
			coeff = (epochSeconds - values[0]) * (Math.PI / 2) / (values[1] - values[0]) + Math.PI;
		} else if (values[1] <= epochSeconds && epochSeconds < values[2]) {
			coeff = (epochSeconds - values[1]) * (Math.PI / 2) / (values[2] - values[1]) + 4.71238898038469;
		} else if (values[2] <= epochSeconds && epochSeconds < values[3]) {
			coeff = (epochSeconds - values[2]) * (Math.PI / 2) / (values[3] - values[2]) + 2 * Math.PI;
		} else {
			coeff = (epochSeconds - values[3]) * (Math.PI / 2) / (values[4] - values[3]) + 7.853981633974483;
		}
		return ((Math.cos(coeff) + 1) / 2);
	}

	/**
	 * Within 12 hours of a listed instant it names that phase by index modulo 4; otherwise max is
	 * the index just after the interval holding epochSeconds, e.g. between values[0] and values[1]
	 * gives max 1 and waxing crescent. A time outside the list leaves max at 0, giving waning
	 * crescent.
	 */
	public static String moonPhaseName(Context context, long epochSeconds, long[] values) {
		int i = 0;
		int max = 0;
		// index modulo 4 follows the phase offsets 0, .25, .5 and .75 used by computeTransitions
		for (i = 0; i < values.length; i++) {
			if (values[i] - 60*60*12 < epochSeconds && values[i] + 60*60*12 > epochSeconds) {
				if (i % 4 == 0) {
					return context.getString(R.string.new_moon);
				} else if (i % 4 == 1) {
					return context.getString(R.string.first_quarter);
				} else if (i % 4 == 2) {
					return context.getString(R.string.full_moon);
				} else if (i % 4 == 3) {
					return context.getString(R.string.last_quarter);
				}
			}
			if (i+1 < values.length && values[i] < epochSeconds && epochSeconds < values[i+1]) {
				max = i +1;
			}
		}
		if (max % 4 == 0) {
			return context.getString(R.string.waning_crescent);
		} else if (max % 4 == 1) {
			return context.getString(R.string.waxing_crescent);
		} else if (max % 4 == 2) {
			return context.getString(R.string.waxing_gibbous);
		} else if (max % 4 == 3) {
			return context.getString(R.string.waning_gibbous);
		}
		return context.getString(R.string.waning_crescent);
	}
}
