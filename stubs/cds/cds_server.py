#!/usr/bin/python3
# Stand-in for the Copernicus Climate Data Store (CDS) API server, for runs and tests on this
# machine only. It answers the calls that the cdsapi client (python3-cdsapi 0.5.1) makes on the
# url of its settings, and builds the ERA5 single-level GRIB for each request with ecCodes
# (python3-eccodes). Sign-in is not rebuilt: the key is taken as it is.
# The values are made up from position and time, so a run can be checked against them:
#   2m_temperature (K)   = 270 + 0.2 * lon + 0.1 * lat + 0.001 * h
#   surface_pressure (Pa) = 100000 + 10 * lon - 20 * lat + 0.5 * h
# where h is the hours since the start of the valid time's year.
# Usage: /usr/bin/python3 stubs/cds/cds_server.py PORT
# and in the working folder a .cdsapirc with: url: http://127.0.0.1:PORT/api/v2 and key: 1:any
import calendar
import datetime
import json
import math
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

import eccodes

# CDS name -> (ECMWF table 128 parameter, value at (lon, lat, hours of the year))
VARIABLES = {
	'2m_temperature': (167, lambda lon, lat, h: 270 + 0.2 * lon + 0.1 * lat + 0.001 * h),
	'surface_pressure': (134, lambda lon, lat, h: 100000 + 10 * lon - 20 * lat + 0.5 * h),
}
DATASET = 'reanalysis-era5-single-levels'
STEP = 0.25
results = {}


def as_list(v):
	return v if isinstance(v, list) else [v]


def make_grib(request):
	"""One GRIB1 analysis message per variable for each valid date and time of the request."""
	north, west, south, east = [float(x) for x in request['area']]
	# the area is widened to whole grid steps
	north, south = math.ceil(north / STEP) * STEP, math.floor(south / STEP) * STEP
	west, east = math.floor(west / STEP) * STEP, math.ceil(east / STEP) * STEP
	ni, nj = int(round((east - west) / STEP)) + 1, int(round((north - south) / STEP)) + 1
	sample = eccodes.codes_grib_new_from_samples('regular_ll_sfc_grib1')
	eccodes.codes_set_key_vals(sample, {'centre': 98, 'table2Version': 128, 'typeOfLevel': 'surface',
		'level': 0, 'Ni': ni, 'Nj': nj, 'iDirectionIncrementInDegrees': STEP,
		'jDirectionIncrementInDegrees': STEP, 'latitudeOfFirstGridPointInDegrees': north,
		'longitudeOfFirstGridPointInDegrees': west, 'latitudeOfLastGridPointInDegrees': south,
		'longitudeOfLastGridPointInDegrees': east, 'jScansPositively': 0, 'bitsPerValue': 24})
	out = bytearray()
	for year in as_list(request['year']):
		for month in as_list(request['month']):
			for day in as_list(request['day']):
				if int(day) > calendar.monthrange(int(year), int(month))[1]:
					continue
				for time in as_list(request['time']):
					valid = datetime.datetime(int(year), int(month), int(day), int(time[:2]), int(time[3:5]))
					h = (valid - datetime.datetime(valid.year, 1, 1)).total_seconds() / 3600
					for name in as_list(request['variable']):
						param, f = VARIABLES[name]
						g = eccodes.codes_clone(sample)
						eccodes.codes_set_key_vals(g, {'indicatorOfParameter': param,
							'dataDate': int(valid.strftime('%Y%m%d')), 'dataTime': valid.hour * 100 + valid.minute,
							'timeRangeIndicator': 0, 'P1': 0, 'P2': 0})
						eccodes.codes_set_values(g, [f(west + i * STEP, north - j * STEP, h)
							for j in range(nj) for i in range(ni)])
						out += eccodes.codes_get_message(g)
						eccodes.codes_release(g)
	eccodes.codes_release(sample)
	return bytes(out)


class Handler(BaseHTTPRequestHandler):

	def reply(self, code, body, content_type='application/json'):
		if not isinstance(body, bytes):
			body = json.dumps(body).encode()
		self.send_response(code)
		self.send_header('Content-Type', content_type)
		self.send_header('Content-Length', str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def do_GET(self):
		if self.path.endswith('/status.json'):
			return self.reply(200, {})
		rid = self.path.rsplit('/', 1)[-1]
		if '/download/' in self.path and rid in results:
			return self.reply(200, results[rid], 'application/x-grib')
		self.reply(404, {'message': 'not found: ' + self.path})

	def do_POST(self):
		request = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))))
		if not self.path.endswith('/resources/' + DATASET):
			return self.reply(404, {'message': 'unknown dataset: ' + self.path})
		unknown = [v for v in as_list(request.get('variable', [])) if v not in VARIABLES]
		if unknown or request.get('format') != 'grib':
			return self.reply(400, {'message': 'the request is not valid: unknown variable %s or format %s'
				% (unknown, request.get('format'))})
		try:
			data = make_grib(request)
		except Exception as e:
			return self.reply(400, {'message': 'the request is not valid: %r' % (e,)})
		rid = uuid.uuid4().hex
		results[rid] = data
		self.reply(200, {'state': 'completed', 'request_id': rid, 'content_length': len(data),
			'content_type': 'application/x-grib',
			'location': 'http://%s/api/v2/download/%s' % (self.headers['Host'], rid)})

	def do_DELETE(self):
		results.pop(self.path.rsplit('/', 1)[-1], None)
		self.reply(200, {})


if __name__ == '__main__':
	server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
	print('CDS stand-in listening on http://127.0.0.1:%d/api/v2' % server.server_address[1], flush=True)
	server.serve_forever()
